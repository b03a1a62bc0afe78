// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC Android SDK): a named handle, no texture or thread.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
