// Stand-in for org.webrtc.CameraVideoCapturer (WebRTC Android SDK): a capturer for a named camera.
package org.webrtc;

public class CameraVideoCapturer extends VideoCapturer {
    public interface CameraEventsHandler {
    }

    final String deviceName;

    CameraVideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }
}
