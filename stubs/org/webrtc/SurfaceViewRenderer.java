/*
 * Stand-in for WebRTC's video renderer view, which needs native code: a plain SurfaceView that
 * draws nothing.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }
}
