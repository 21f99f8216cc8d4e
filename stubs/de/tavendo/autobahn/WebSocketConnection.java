/*
 * Replacement for the Autobahn Android WebSocket client (see WebSocket), on Java-WebSocket. wss://
 * uses the JVM's default TLS trust. Every observer call is posted to the Looper of the thread that
 * called connect(); a failed connection and a close by either side reach onClose with a reason.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
    private WebSocketClient client;

    public void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException {
        Handler handler = new Handler(Looper.myLooper());
        try {
            client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    handler.post(observer::onOpen);
                }

                @Override
                public void onMessage(String message) {
                    handler.post(() -> observer.onTextMessage(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    WebSocketConnectionObserver.WebSocketCloseNotification notification = code == CloseFrame.NEVER_CONNECTED
                            ? WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT
                            : remote ? WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST
                            : WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
                    String text = reason == null || reason.isEmpty() ? "closed with code " + code : reason;
                    handler.post(() -> observer.onClose(notification, text));
                }

                @Override
                public void onError(Exception e) {
                    // onClose follows with the reason.
                }
            };
            client.connect();
        } catch (RuntimeException e) {
            throw new WebSocketException(e.toString());
        }
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Dropped while the connection is not open, as a closing connection sends nothing more.
     */
    public void sendTextMessage(String payload) {
        if (client.isOpen()) {
            client.send(payload);
        }
    }
}
