/*
 * Stand-in for the media SDK's puller (tv.ixtavik.mrtc), which needs a media server and native
 * code: only the members MRTCInteractiveClient calls. It logs each call under the tag "MRTCPuller".
 */
package tv.ixtavik.mrtc;

import android.content.Context;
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

    public MRTCPuller(Context context, MRTCPullExceptionEvents exceptionEvents) {
        Log.d(TAG, "new");
    }

    public void startPull(String addr, SurfaceViewRenderer renderer, MRTCPullEvents events) {
        Log.d(TAG, "startPull " + addr);
        MRTCException e = MRTCPusher.addressError(addr);
        if (e != null) {
            events.MRTCPullerPullFailed(e);
            return;
        }
        this.addr = addr;
        events.MRTCPullerDidStartPull();
    }

    public void stopPull() {
        Log.d(TAG, "stopPull " + addr);
    }

    public void mute() {
        Log.d(TAG, "mute " + addr);
    }

    public void unmute() {
        Log.d(TAG, "unmute " + addr);
    }
}
