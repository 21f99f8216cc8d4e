/*
 * Replacement for the Autobahn Android WebSocket client, which is not served here: only what
 * MRTCInteractiveSocket uses. WebSocketConnection hands the work on to Java-WebSocket.
 */
package de.tavendo.autobahn;

public interface WebSocket {
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
