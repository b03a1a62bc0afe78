// Stand-in for org.webrtc.RendererCommon (WebRTC Android SDK): only the RendererEvents type.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
