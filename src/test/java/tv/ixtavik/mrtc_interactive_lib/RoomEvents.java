/*
 * Records each room callback as one string, the callback's name followed by its argument
 * (stateChanged as "state"), appends it to events, and prints it with the participant's name.
 * Tests compare the list by position or search it by prefix. runUntil is the shared way to drive
 * the Robolectric main Looper from a test.
 */
package tv.ixtavik.mrtc_interactive_lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.ixtavik.mrtc.MRTCException;

/**
 * Prints and keeps every room event of one participant, for RoomExample and the tests.
 */
class RoomEvents implements MRTCInteractiveClient.MRTCInteractiveClientRoomEvents {
    /**
     * Events are kept in callback order. The tests index into this list, so an extra or missing
     * event shifts every later position.
     */
    final List<String> events = new ArrayList<>();
    private final String name;

    RoomEvents(String name) {
        this.name = name;
    }

    /**
     * Runs the main Looper until done() holds or timeoutMillis pass, its clock moving loopMillis
     * every 10 ms.
     */
    static boolean runUntil(BooleanSupplier done, long loopMillis, long timeoutMillis) throws InterruptedException {
        // Wall time bounds the wait, while the Looper clock moves loopMillis per pass. For
        // example, 10 keeps pace with real time and 100 runs ten times faster.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(loopMillis));
        }
        // Checks once more, so a condition that turned true during the last pass still counts.
        return done.getAsBoolean();
    }

    boolean has(String event) {
        // Matches by prefix, so "joinSuccess" matches "joinSuccess [main]" and "onError" matches
        // any error.
        return events.stream().anyMatch(e -> e.startsWith(event));
    }

    private void add(String event) {
        events.add(event);
        System.out.println(name + ": " + event);
    }

    @Override
    public void stateChanged(MRTCInteractiveClient.MRTCInteractiveClientState state) {
        add("state " + state);
    }

    @Override
    public void joinSuccess(List<String> livingRoles) {
        add("joinSuccess " + livingRoles);
    }

    @Override
    public void joinFailed(MRTCException e) {
        add("joinFailed " + e);
    }

    @Override
    public void onJoinRoles(List<String> roles) {
        add("onJoinRoles " + roles);
    }

    @Override
    public void onLeaveRoles(List<String> roles) {
        add("onLeaveRoles " + roles);
    }

    @Override
    public void playSuccess(String role) {
        add("playSuccess " + role);
    }

    @Override
    public void playFailed(String role, MRTCException e) {
        add("playFailed " + role + " " + e);
    }

    @Override
    public void onError(MRTCException e) {
        add("onError " + e);
    }
}
