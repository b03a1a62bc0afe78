// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC Android SDK): no decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
