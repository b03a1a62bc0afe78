// Stand-in for org.webrtc.EglBase (WebRTC Android SDK): no EGL here, so the context is a plain token.
package org.webrtc;

public class EglBase {
    /** Stand-in for EglBase.Context: the shared rendering context handed to renderers and codecs. */
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Nothing is ever made current: there is no EGL surface. */
    public void detachCurrent() {
    }

    /** Nothing to release: there is no EGL surface. */
    public void releaseSurface() {
    }
}
