package tv.ixtavik.mrtc_interactive_lib;

import android.os.Handler;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixtavik.mrtc.MRTCException;

class MRTCInteractiveSocket {
    interface MRTCInteractiveSocketObserver {
        void connectSuccess();

        void connectFailed(MRTCException exception);

        void closed(String reason);
    }

    interface MRTCInteractiveSocketMessageEvents {
        void onSuccess(JSONObject jsonObject);

        void onError(MRTCException exception);
    }

    interface MRTCInteractiveSocketJoinEvents {
        void joinSuccess(String mrtcAddr);

        void joinFailed(MRTCException exception);
    }


    interface MRTCInteractiveSocketGetStreamsEvents {
        void onStreams(List<HashMap<String, String>> streamInfos);

        void onError(MRTCException exception);
    }

    private MRTCInteractiveSocketObserver observer;

    /**
     * Maps reply command names to the callback of the last request sent for them. A later request
     * with the same command replaces the entry.
     */
    private final HashMap<String, MRTCInteractiveSocketMessageEvents> messageCallbackMap = new HashMap<>();

    private Handler keepAliveHandler;
    private Runnable keepAliveRunnable;

    private WebSocketConnection webSocketConnection;
    private String host;

    /**
     * A new connection is opened only after disconnect() has cleared any earlier connection and
     * its keep-alive. A bad URI is reported as config error 2002, and a connect failure as
     * signaling error 2013.
     */
    void connect(String host, MRTCInteractiveSocketObserver observer) {
        if (this.host != null && String.format("wss://%s/interactive/ws", this.host).equals(String.format("wss://%s/interactive/ws", host))) {
            // Returns without storing the new observer or calling it.
            if (webSocketConnection.isConnected()) {
                return;
            }
        }

        disconnect();
        this.host = String.format("wss://%s/interactive/ws", host);
        this.observer = observer;
        try {
            webSocketConnection = new WebSocketConnection();
            URI uri = new URI(this.host);
            webSocketConnection.connect(uri, connectionObserver);
        } catch (URISyntaxException e) {
            observer.connectFailed(new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, e.toString(), 2002));
        } catch (WebSocketException e) {
            observer.connectFailed(new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(), 2013));
        }
    }

    /**
     * Sends a connect command with the channel, password and role. The reply's "mrtc_addr" goes to
     * joinSuccess; a reply that lacks it calls neither callback.
     */
    void join(String channel, String role, String password, MRTCInteractiveSocketJoinEvents joinEvents) {
        JSONObject param = new JSONObject();
        try {
            param.put("cmd", "connect");
            param.put("channel", channel);
            param.put("password", password);
            param.put("role", role);
        } catch (JSONException e) {
            joinEvents.joinFailed(new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, e.toString(), 2003));
            return;
        }
        sendMessage(param, new MRTCInteractiveSocketMessageEvents() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Example: a reply of {"cmd":"connect_result","mrtc_addr":"..."} gives that
                    // string to joinSuccess.
                    String addr = jsonObject.getString("mrtc_addr");
                    joinEvents.joinSuccess(addr);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(MRTCException exception) {
                joinEvents.joinFailed(exception);
            }
        });

    }

    /**
     * Each element of the reply's "streams" array becomes a string map, so the "live" and "index"
     * values reach the client as text such as "true" or "2". A malformed reply is reported as
     * error 2004.
     */
    void getStreams(String channel, MRTCInteractiveSocketGetStreamsEvents getStreamsEvents) {
        JSONObject param = new JSONObject();
        try {
            param.put("cmd", "get_streams");
            param.put("channel", channel);
        } catch (JSONException e) {
            return;
        }
        sendMessage(param, new MRTCInteractiveSocketMessageEvents() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray array = jsonObject.getJSONArray("streams");
                    ArrayList<HashMap<String, String>> streamInfos = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        HashMap<String, String> streamInfo = jsonToHashMap(object);
                        streamInfos.add(streamInfo);
                    }
                    getStreamsEvents.onStreams(streamInfos);

                } catch (JSONException e) {
                    getStreamsEvents.onError(new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(), 2004));
                }
            }

            @Override
            public void onError(MRTCException exception) {
                getStreamsEvents.onError(exception);
            }
        });
    }


    /**
     * Setting the connection to null makes the next connect() build a new one. Pending keep-alive
     * runs are removed as well.
     */
    void disconnect() {
        if (webSocketConnection != null) {
            webSocketConnection.disconnect();
            webSocketConnection = null;
        }

        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
        }
    }

    private void sendMessage(JSONObject jsonObject, MRTCInteractiveSocketMessageEvents messageEvents) {
        try {
            String cmd = jsonObject.getString("cmd");
            // The check uses the command name, while callbacks are stored under the "_result" key.
            MRTCInteractiveSocketMessageEvents m = messageCallbackMap.get(cmd);
            if (m != null) {
                return;
            }
            String key = String.format("%s_result", cmd);
            messageCallbackMap.put(key, messageEvents);
            webSocketConnection.sendTextMessage(jsonObject.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * The socket library calls this observer for open, close and incoming messages on the current
     * connection.
     */
    private final WebSocket.WebSocketConnectionObserver connectionObserver = new WebSocket.WebSocketConnectionObserver() {
        @Override
        public void onOpen() {
            // Keep-alive is scheduled before the join is sent from connectSuccess.
            keepAlive();
            observer.connectSuccess();
        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification webSocketCloseNotification, String reason) {
            observer.closed(reason);
        }

        @Override
        public void onTextMessage(String message) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(message);
                String cmd = jsonObject.getString("cmd");
                // -1 marks a reply without "errcode". That case and 1000 are passed to onSuccess;
                // any other code goes to onError. Example: {"cmd":"connect_result","errcode":1253}
                // gives error 1253, "Password error".
                Integer errcode = -1;
                if (jsonObject.has("errcode")) {
                    errcode = jsonObject.getInt("errcode");
                }
                // Messages with no registered callback, and text that is not valid JSON, are
                // dropped.
                MRTCInteractiveSocketMessageEvents messageEvents = messageCallbackMap.get(cmd);
                if (messageEvents != null) {
                    if (errcode != -1 && errcode != 1000) {
                        messageEvents.onError(new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, errorCodeParser(errcode), errcode));
                    } else {
                        messageEvents.onSuccess(jsonObject);
                    }
                }

            } catch (JSONException e) {
            }
        }

        @Override
        public void onRawTextMessage(byte[] bytes) {

        }

        @Override
        public void onBinaryMessage(byte[] bytes) {

        }
    };

    /**
     * The keep_alive request is built once and reused on each run. The first one is sent 10000 ms
     * after open, and each run schedules the next. An error reply is reported through
     * observer.closed and followed by disconnect().
     */
    private void keepAlive() {
        keepAliveHandler = new Handler();
        JSONObject param = new JSONObject();
        try {
            param.put("cmd", "keep_alive");
        } catch (JSONException e) {

        }
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                sendMessage(param, new MRTCInteractiveSocketMessageEvents() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                    }

                    @Override
                    public void onError(MRTCException exception) {
                        observer.closed(exception.exceptionString);
                        disconnect();
                    }
                });
                keepAliveHandler.postDelayed(this, 10000);
            }
        };
        keepAliveHandler.postDelayed(keepAliveRunnable, 10000);
    }

    /**
     * Flattens one level of the object with getString, which turns numbers and booleans into text.
     * A key whose value cannot be read is skipped.
     */
    private HashMap<String, String> jsonToHashMap(JSONObject jsonObject) {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<String> iterator = jsonObject.keys();
        String key = null;
        String value = null;
        while (iterator.hasNext()) {
            try {
                key = iterator.next();
                value = jsonObject.getString(key);
                result.put(key, value);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Turns known server error codes into readable messages; any other code gives "Unknown error".
     */
    private String errorCodeParser(Integer errcode) {
        switch (errcode) {
            case 1250:
                return "Json error";
            case 1251:
                return "Hash decode error";
            case 1252:
                return "Interactive room not found";
            case 1253:
                return "Password error";
            case 1617:
                return "websocket been closed by server";
            default:
                return "Unknown error";
        }
    }
}
