// Stand-in for org.webrtc.VideoEncoderFactory (WebRTC Android SDK): only the type; no codecs.
package org.webrtc;

public interface VideoEncoderFactory {
}
