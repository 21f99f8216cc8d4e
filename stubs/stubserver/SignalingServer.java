/*
 * Stand-in for the interactive room's signalling server, which can't be had here: a small working
 * replacement on Java-WebSocket's server. It listens on loopback over TLS with stubs/localhost.p12
 * and speaks what MRTCInteractiveSocket sends: every request carries "cmd", every reply the cmd
 * "<cmd>_result" and an "errcode" (1000 on success). A room has numbered slots ("main" is slot 0);
 * connect makes the role's slot live for that socket until the socket closes.
 *
 * Run: SignalingServer PORT CHANNEL:PASSWORD:SLOTS [CHANNEL:PASSWORD:SLOTS ...]
 */
package stubserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer extends WebSocketServer {
    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static class Room {
        final String password;
        /** The socket that made each slot live, or null. */
        final WebSocket[] slots;

        Room(String password, int slots) {
            this.password = password;
            this.slots = new WebSocket[slots];
        }
    }

    private final HashMap<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public SignalingServer(int port, String... rooms) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        for (String room : rooms) {
            String[] parts = room.split(":");
            this.rooms.put(parts[0], new Room(parts[1], Integer.parseInt(parts[2])));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        setReuseAddr(true);
    }

    /**
     * Starts the server and returns once it accepts connections.
     */
    public void listen() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            for (Room room : rooms.values()) {
                for (int i = 0; i < room.slots.length; i++) {
                    if (room.slots[i] == conn) {
                        room.slots[i] = null;
                    }
                }
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String text;
        try {
            JSONObject request = new JSONObject(message);
            String cmd = request.getString("cmd");
            JSONObject reply = new JSONObject().put("cmd", cmd + "_result");
            synchronized (rooms) {
                reply.put("errcode", answer(conn, cmd, request, reply));
            }
            text = reply.toString();
        } catch (JSONException e) {
            text = "{\"errcode\":1250}";
        }
        conn.send(text);
    }

    /**
     * Fills the reply of one request and returns its errcode.
     */
    private int answer(WebSocket conn, String cmd, JSONObject request, JSONObject reply) throws JSONException {
        if (cmd.equals("keep_alive")) {
            return 1000;
        }
        String channel = request.optString("channel");
        Room room = rooms.get(channel);
        if (room == null) {
            return 1252;
        }
        if (cmd.equals("get_streams")) {
            JSONArray streams = new JSONArray();
            for (int i = 0; i < room.slots.length; i++) {
                JSONObject stream = new JSONObject();
                stream.put("index", i);
                stream.put("live", room.slots[i] != null);
                stream.put("mrtc_addr", address(channel, i));
                streams.put(stream);
            }
            reply.put("streams", streams);
            return 1000;
        }
        if (!cmd.equals("connect")) {
            return 1250;
        }
        if (!room.password.equals(request.optString("password"))) {
            return 1253;
        }
        String role = request.optString("role");
        int index;
        try {
            index = role.equals("main") ? 0 : Integer.parseInt(role);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= room.slots.length) {
            return 1254;
        }
        room.slots[index] = conn;
        reply.put("mrtc_addr", address(channel, index));
        return 1000;
    }

    private static String address(String channel, int index) {
        return String.format("mrtc://localhost/%s/%d", channel, index);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("signalling server: " + ex);
    }

    public static void main(String[] args) throws Exception {
        SignalingServer server = new SignalingServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        server.listen();
        System.out.println("signalling server: wss://localhost:" + server.getPort() + "/interactive/ws");
    }
}
