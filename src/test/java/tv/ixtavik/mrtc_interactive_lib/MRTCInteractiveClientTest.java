/*
 * Tests MRTCInteractiveClient under Robolectric against an in-process SignalingServer that is
 * started on a free port before each test and stopped after it. Before the stub answers, the
 * server records the raw text of every request, so tests can count commands. Most tests join
 * clients to room demo (password secret, three slots) through the join helpers, drive the client,
 * and then compare the RoomEvents list or the ShadowLog lines of the stub pusher and puller. Work
 * posted to the main Looper, such as pull results and periodic polls, only runs when a test calls
 * idle() or RoomEvents.runUntil.
 */
package tv.ixtavik.mrtc_interactive_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

import stubserver.SignalingServer;
import tv.ixtavik.mrtc.MRTCSetting;

/**
 * One test per job of the client, against the stub signalling server, then the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class MRTCInteractiveClientTest {
    /**
     * These are the exact strings RoomEvents records for stateChanged, which it writes as "state "
     * followed by the state.
     */
    private static final String CONNECTING = "state kMRTCInteractiveClientConnecting";
    private static final String CONNECTED = "state kMRTCInteractiveClientConnected";
    private static final String CLOSED = "state kMRTCInteractiveClientClosed";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Every request the server received. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private SignalingServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. Room demo has three slots, so the server
        // accepts roles main, 1 and 2, and rejects 3.
        server = new SignalingServer(0, "demo:secret:3") {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // This runs on a server thread while the test thread streams over requests, which
                // is why requests is a CopyOnWriteArrayList.
                requests.add(message);
                // The request is added before the reply is sent, so it is already counted by the
                // time the client sees the reply.
                super.onMessage(conn, message);
            }
        };
        // listen() blocks until the server accepts connections, so no client can connect before it
        // is up.
        server.listen();
        // With port 0, getPort gives the bound port only after listen() has returned.
        host = "localhost:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the server frees its port, and the next test gets a fresh server whose slots
        // are all empty.
        server.stop();
    }

    /** Waits with the Looper's clock running ten times faster than real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails the test unless done holds within 5 s of wall time, which is at most about 50 s of
        // Looper time (500 passes of 100 ms).
        assertTrue(RoomEvents.runUntil(done, 100, 5000));
    }

    private MRTCInteractiveClient client() {
        // Each call makes a new client with its own connection, so the tests with two participants
        // have two separate sockets on the server.
        return new MRTCInteractiveClient(host, context, new SurfaceViewRenderer(context), new MRTCSetting());
    }

    /**
     * Waits for three events because each joining outcome these tests check takes three:
     * connecting, connected, joinSuccess; or connecting, joinFailed, failed; or connecting,
     * onError, closed. The wait's result is not asserted here, so the caller's assertions report
     * whatever events arrived.
     */
    private RoomEvents join(MRTCInteractiveClient client, String channel, String role, String password) throws InterruptedException {
        RoomEvents events = new RoomEvents(role);
        client.join(channel, role, password, events);
        RoomEvents.runUntil(() -> events.events.size() > 2, 100, 5000);
        return events;
    }

    private RoomEvents join(MRTCInteractiveClient client, String role) throws InterruptedException {
        // Uses the valid room and password and requires success, showing the event list if
        // joinSuccess is missing.
        RoomEvents events = join(client, "demo", role, "secret");
        assertTrue(events.events.toString(), events.has("joinSuccess"));
        return events;
    }

    /** Lets the pulls started so far start. */
    private static void idle() {
        // Runs only the tasks already due on the main Looper, without moving its clock, so the
        // stub puller's posted results run but delayed tasks do not.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long count(String cmd) {
        // Matches the command name in quotes anywhere in the raw JSON, so {"cmd":"keep_alive"}
        // counts for keep_alive.
        return requests.stream().filter(r -> r.contains("\"" + cmd + "\"")).count();
    }

    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void joinReachesConnectedWithTheOtherLiveRoles() throws Exception {
        // The first client sees no live roles. It never leaves, so its socket still holds slot 0
        // when the second client joins as 1 and sees [main].
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, "joinSuccess []"), join(client(), "main").events);
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, "joinSuccess [main]"), join(client(), "1").events);
        assertTrue(logged("MRTCPusher", "startPush mrtc://localhost/demo/1"));
    }

    @Test
    public void joinFailuresAreReported() throws Exception {
        // The server answers a wrong password with errcode 1253, which must arrive as joinFailed
        // and then the failed state.
        assertEquals(Arrays.asList(CONNECTING, "joinFailed kMRTCSignalingException 1253 Password error", "state kMRTCInteractiveClientFailed"),
                join(client(), "demo", "main", "wrong").events);
        // An unknown channel gives errcode 1252.
        assertEquals(Arrays.asList(CONNECTING, "joinFailed kMRTCSignalingException 1252 Interactive room not found", "state kMRTCInteractiveClientFailed"),
                join(client(), "nowhere", "main", "secret").events);
        // With the server down the socket cannot connect, and the expected outcome is onError with
        // code 2016 followed by closed, not joinFailed.
        server.stop();
        RoomEvents events = join(client(), "demo", "main", "secret");
        assertEquals(events.events.toString(), 3, events.events.size());
        assertTrue(events.events.get(1).startsWith("onError kMRTCSignalingException 2016"));
        assertEquals(CLOSED, events.events.get(2));
    }

    @Test
    public void rolesComingAndGoingAreReported() throws Exception {
        MRTCInteractiveClient main = client();
        RoomEvents mainEvents = join(main, "main");
        MRTCInteractiveClient one = client();
        join(one, "1");
        // Main only learns of role 1 after the client asks the server again, which takes Looper
        // time, hence await rather than a direct check.
        await(() -> mainEvents.has("onJoinRoles [1]"));
        // Playing 1 first means role 1 leaving must also stop main's pull of it, which the last
        // assertion checks.
        main.playClient(context, "1", null);
        one.leave();
        await(() -> mainEvents.has("onLeaveRoles [1]"));
        assertTrue(logged("MRTCPuller", "stopPull mrtc://localhost/demo/1"));
    }

    @Test
    public void playClientPlaysARoleOnceUntilStopped() throws Exception {
        MRTCInteractiveClient main = client();
        RoomEvents events = join(main, "main");
        main.playClient(context, "1", null);
        main.playClient(context, "1", null);
        idle();
        main.playClient(context, "1", null);
        main.stopClient("1");
        main.playClient(context, "main", null);
        main.playClient(context, "1", null);
        idle();
        assertEquals(Arrays.asList("playSuccess 1", "playSuccess main", "playSuccess 1"), events.events.subList(3, events.events.size()));
    }

    @Test
    public void playClientRejectsBadRoles() throws Exception {
        // Joins without waiting, so the play of 1 is requested before joinSuccess. It must add no
        // event ahead of the two errors at positions 3 and 4.
        MRTCInteractiveClient main = client();
        RoomEvents events = new RoomEvents("main");
        main.join("demo", "main", "secret", events);
        main.playClient(context, "1", null);
        await(() -> events.has("joinSuccess"));
        // "one" is not a number, giving 3021. "3" is past the three slots, giving 2017. Both must
        // be reported with no Looper run in between.
        main.playClient(context, "one", null);
        main.playClient(context, "3", null);
        assertEquals(Arrays.asList("onError kMRTCConfigException 3021 Play client failed:wrong role:one",
                "onError kMRTCConfigException 2017 Play client failed:role:3 out of bounds"), events.events.subList(3, 5));
    }

    @Test
    public void localStreamControlsAndStatsActOnThePusher() throws Exception {
        MRTCInteractiveClient main = client();
        join(main, "main");
        HashMap<String, String> stats = new HashMap<>();
        // No Looper runs before the assertion, so the stats must already have arrived. TreeMap
        // sorts the keys to give a fixed string.
        main.getStats(stats::putAll);
        assertEquals("{audio=on, camera=front, mrtc_addr=mrtc://localhost/demo/0, video=on}", new TreeMap<>(stats).toString());
        main.enableLocalAudio(false);
        main.enableLocalVideo(false);
        main.switchCamera();
        // putAll overwrites the same four keys: audio off gives muted, video off gives paused, and
        // one switch moves the camera from front to back.
        main.getStats(stats::putAll);
        assertEquals("{audio=muted, camera=back, mrtc_addr=mrtc://localhost/demo/0, video=paused}", new TreeMap<>(stats).toString());
    }

    @Test
    public void remoteAudioOffMutesPlayingAndLaterRoles() throws Exception {
        MRTCInteractiveClient main = client();
        join(main, "main");
        main.playClient(context, "1", null);
        idle();
        // Role 1 is already playing when remote audio goes off, and role 2 starts afterwards; both
        // must be muted.
        main.enableRemoteAudio(false);
        main.playClient(context, "2", null);
        idle();
        assertTrue(logged("MRTCPuller", "mute mrtc://localhost/demo/1"));
        assertTrue(logged("MRTCPuller", "mute mrtc://localhost/demo/2"));
        main.enableRemoteAudio(true);
        // Only role 2's unmute is checked here.
        assertTrue(logged("MRTCPuller", "unmute mrtc://localhost/demo/2"));
    }

    @Test
    public void leaveClosesQuietlyAndJoinWorksAgain() throws Exception {
        MRTCInteractiveClient main = client();
        RoomEvents first = join(main, "main");
        main.playClient(context, "main", null);
        idle();
        main.leave();
        // Leaving must destroy the pusher.
        assertTrue(logged("MRTCPusher", "destory"));
        long polls = count("get_streams");
        // One second of wall time at ten times speed is about 10 s of Looper time, enough for any
        // poll still running to show up in the count.
        RoomEvents.runUntil(() -> false, 100, 1000);
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, "joinSuccess []", "playSuccess main"), first.events);
        assertEquals(polls, count("get_streams"));
        // The same client object joins again and reports to a fresh RoomEvents, whose list must
        // start from connecting again.
        RoomEvents second = join(main, "main");
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, "joinSuccess []"), second.events);
        main.playClient(context, "main", null);
        idle();
        assertTrue(second.has("playSuccess main"));
    }

    @Test
    public void keepAliveRunsUntilTheServerGoes() throws Exception {
        RoomEvents events = join(client(), "main");
        assertFalse(events.has("onError"));
        // Two keep_alive requests show the keep-alive repeats while the socket is open.
        await(() -> count("keep_alive") >= 2);
        server.stop();
        await(() -> events.has(CLOSED));
        // When the server goes away, the last two events must be onError with code 2016 and then
        // the closed state.
        List<String> last = events.events.subList(events.events.size() - 2, events.events.size());
        assertTrue(last.get(0), last.get(0).startsWith("onError kMRTCSignalingException 2016"));
    }
}
