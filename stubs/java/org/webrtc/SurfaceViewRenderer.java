// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC Android SDK): a plain SurfaceView sink that
// keeps its settings; it draws no video.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private boolean mirror;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
    }

    /** Lets go of the shared context; init may be called again. */
    public void release() {
        eglContext = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
