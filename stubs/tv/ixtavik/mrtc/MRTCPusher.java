/*
 * Stand-in for the media SDK's pusher (tv.ixtavik.mrtc), which needs a camera, a media server and
 * native code: only the members MRTCInteractiveClient calls. It keeps what it is told, reports it
 * in getStats, and logs each call under the tag "MRTCPusher".
 */
package tv.ixtavik.mrtc;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.webrtc.SurfaceViewRenderer;

public class MRTCPusher {
    private static final String TAG = "MRTCPusher";

    public interface MRTCPushEvents {
        void MRTCPusherDidStartPush();

        void MRTCPusherDisconnected();

        void MRTCPusherPushFailed(MRTCException e);
    }

    public interface MRTCPushExceptionEvents {
        void onMRTCPushException(MRTCException e);
    }

    public interface MRTCStatsEvents {
        void onStats(HashMap<String, String> stats);
    }

    private String addr;
    private boolean audioMuted;
    private boolean videoPaused;
    private boolean frontCamera = true;

    public MRTCPusher(Context context, MRTCSetting setting, MRTCPushExceptionEvents exceptionEvents) {
        Log.d(TAG, "new");
    }

    /**
     * Null when addr parses as a URI with a scheme and a host, else the failure to report.
     */
    static MRTCException addressError(String addr) {
        try {
            URI uri = new URI(String.valueOf(addr));
            if (addr != null && uri.getScheme() != null && uri.getHost() != null) {
                return null;
            }
        } catch (URISyntaxException e) {
        }
        return new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, "bad address: " + addr, 2002);
    }

    public void startPreview(SurfaceViewRenderer renderer) {
        Log.d(TAG, "startPreview");
    }

    public void startPush(String addr, MRTCPushEvents events) {
        Log.d(TAG, "startPush " + addr);
        MRTCException e = addressError(addr);
        if (e != null) {
            events.MRTCPusherPushFailed(e);
            return;
        }
        this.addr = addr;
        events.MRTCPusherDidStartPush();
    }

    public void mute() {
        Log.d(TAG, "mute");
        audioMuted = true;
    }

    public void unmute() {
        Log.d(TAG, "unmute");
        audioMuted = false;
    }

    public void pause() {
        Log.d(TAG, "pause");
        videoPaused = true;
    }

    public void resume() {
        Log.d(TAG, "resume");
        videoPaused = false;
    }

    public void switchCamera() {
        Log.d(TAG, "switchCamera");
        frontCamera = !frontCamera;
    }

    public void getStats(MRTCStatsEvents events) {
        Log.d(TAG, "getStats");
        HashMap<String, String> stats = new HashMap<>();
        stats.put("mrtc_addr", addr);
        stats.put("audio", audioMuted ? "muted" : "on");
        stats.put("video", videoPaused ? "paused" : "on");
        stats.put("camera", frontCamera ? "front" : "back");
        events.onStats(stats);
    }

    public void destory() {
        Log.d(TAG, "destory");
    }
}
