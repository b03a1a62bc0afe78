// Stand-in for org.webrtc.MediaStreamTrack (WebRTC Android SDK): a track with an id; no media.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
