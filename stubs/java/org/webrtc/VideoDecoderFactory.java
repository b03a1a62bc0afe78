// Stand-in for org.webrtc.VideoDecoderFactory (WebRTC Android SDK): only the type; no codecs.
package org.webrtc;

public interface VideoDecoderFactory {
}
