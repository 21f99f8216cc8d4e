/*
 * Replacement for the Autobahn Android WebSocket client (see WebSocket): thrown by connect() when
 * no connection can be started.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
