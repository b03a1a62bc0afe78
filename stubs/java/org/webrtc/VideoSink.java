// Stand-in for org.webrtc.VideoSink (WebRTC Android SDK): the type of a video track's consumers; no frames.
package org.webrtc;

public interface VideoSink {
}
