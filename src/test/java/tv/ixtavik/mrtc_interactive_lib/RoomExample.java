/*
 * Runs two clients, main and 1, against an external signalling server named by system properties,
 * and walks through the room's life. Main joins, sees 1 join, plays it, then uses the local and
 * remote stream controls with stats printed, and finally both leave. ShadowLog is sent to standard
 * output so the stub pusher and puller lines appear among the events. If main's join does not
 * succeed, the test leaves and returns without failing.
 */
package tv.ixtavik.mrtc_interactive_lib;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

import tv.ixtavik.mrtc.MRTCSetting;

/**
 * The README's example, run by itself against a running signalling server: two participants in
 * one room, every room event printed. Settings: -Dhost, -Dchannel, -Dpassword.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {
    /** Runs the main Looper in real time, so the 3 s polls happen. */
    private static boolean runUntil(RoomEvents events, String event) throws InterruptedException {
        // With loopMillis 10 per 10 ms sleep, the Looper clock keeps pace with real time, for up
        // to 15 s.
        return RoomEvents.runUntil(() -> events.has(event), 10, 15000);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String host = System.getProperty("host", "localhost:8443");
        String channel = System.getProperty("channel", "demo");
        String password = System.getProperty("password", "secret");
        Context context = RuntimeEnvironment.getApplication();

        MRTCInteractiveClient main = new MRTCInteractiveClient(host, context, new SurfaceViewRenderer(context), new MRTCSetting());
        RoomEvents mainEvents = new RoomEvents("main");
        main.join(channel, "main", password, mainEvents);
        // Waits for the three events that end a join. The result is not asserted, so the check
        // below decides what happens next.
        RoomEvents.runUntil(() -> mainEvents.events.size() > 2, 10, 15000);
        // Returning instead of failing lets the example pass when no server is reachable.
        if (!mainEvents.has("joinSuccess")) {
            main.leave();
            return;
        }

        MRTCInteractiveClient member = new MRTCInteractiveClient(host, context, new SurfaceViewRenderer(context), new MRTCSetting());
        RoomEvents memberEvents = new RoomEvents("1");
        member.join(channel, "1", password, memberEvents);
        assertTrue(runUntil(mainEvents, "onJoinRoles [1]"));
        assertTrue(runUntil(memberEvents, "joinSuccess"));
        // Unlike the tests, this passes a renderer for the played role.
        main.playClient(context, "1", new SurfaceViewRenderer(context));
        assertTrue(runUntil(mainEvents, "playSuccess 1"));

        // The stats are printed through a TreeMap so the keys appear in sorted order.
        MRTCInteractiveClient.MRTCInteractiveStatsEvents printStats = stats -> System.out.println("main: stats " + new TreeMap<>(stats));
        main.getStats(printStats);
        main.enableLocalAudio(false);
        main.enableLocalVideo(false);
        main.switchCamera();
        main.getStats(printStats);
        main.enableLocalAudio(true);
        main.enableLocalVideo(true);
        main.getStats(printStats);
        main.enableRemoteAudio(false);

        member.leave();
        assertTrue(runUntil(mainEvents, "onLeaveRoles [1]"));
        main.leave();
        // Runs the Looper for half a second with a condition that never holds, so work posted
        // during leave gets to run before the test ends.
        RoomEvents.runUntil(() -> false, 10, 500);
    }
}
