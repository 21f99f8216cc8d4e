/*
 * Stand-in for the media SDK's puller (tv.ixtavik.mrtc), which needs a media server and native
 * code: only the members MRTCInteractiveClient calls. It logs each call under the tag "MRTCPuller".
 * A pull's start or failure comes later on the Looper of the thread that started it, as a real pull
 * first connects; stopPull cancels one still to come.
 */
package tv.ixtavik.mrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.SurfaceViewRenderer;

public class MRTCPuller {
    private static final String TAG = "MRTCPuller";

    public interface MRTCPullEvents {
        void MRTCPullerDidStartPull();

        void MRTCPullerDisconnected();

        void MRTCPullerPullFailed(MRTCException e);
    }

    public interface MRTCPullExceptionEvents {
        void onMRTCPullException(MRTCException e);
    }

    private String addr;
    private Handler handler;
    private Runnable result;

    public MRTCPuller(Context context, MRTCPullExceptionEvents exceptionEvents) {
        Log.d(TAG, "new");
    }

    public void startPull(String addr, SurfaceViewRenderer renderer, MRTCPullEvents events) {
        Log.d(TAG, "startPull " + addr);
        this.addr = addr;
        MRTCException e = MRTCPusher.addressError(addr);
        result = e == null ? events::MRTCPullerDidStartPull : () -> events.MRTCPullerPullFailed(e);
        handler = new Handler(Looper.myLooper());
        handler.post(result);
    }

    public void stopPull() {
        Log.d(TAG, "stopPull " + addr);
        if (handler != null) {
            handler.removeCallbacks(result);
        }
    }

    public void mute() {
        Log.d(TAG, "mute " + addr);
    }

    public void unmute() {
        Log.d(TAG, "unmute " + addr);
    }
}
