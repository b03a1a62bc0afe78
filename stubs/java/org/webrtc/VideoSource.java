// Stand-in for org.webrtc.VideoSource (WebRTC Android SDK): the source a capturer feeds; no frames.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
