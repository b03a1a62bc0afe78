// Stand-in for org.webrtc.CapturerObserver (WebRTC Android SDK): where a capturer would deliver frames; none come.
package org.webrtc;

public interface CapturerObserver {
}
