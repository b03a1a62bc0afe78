// Stand-in for org.webrtc.VideoCapturer (WebRTC Android SDK): capture start/stop as state; no camera.
package org.webrtc;

import android.content.Context;

public abstract class VideoCapturer {
    private CapturerObserver observer;
    private boolean capturing;

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("startCapture before initialize");
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    /** After this the capturer is not used again. */
    public void dispose() {
        stopCapture();
        observer = null;
    }

    public boolean isScreencast() {
        return false;
    }
}
