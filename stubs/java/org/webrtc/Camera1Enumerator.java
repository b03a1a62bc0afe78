// Stand-in for org.webrtc.Camera1Enumerator (WebRTC Android SDK): reports one back and one front camera.
package org.webrtc;

import java.util.Arrays;

public class Camera1Enumerator {
    private static final String BACK = "Camera 0, Facing back, Orientation 90";
    private static final String FRONT = "Camera 1, Facing front, Orientation 270";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    /**
     * Always these two fixed names; the WebRTC class lists the cameras the device really has.
     */
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraVideoCapturer(deviceName) : null;
    }
}
