// Stand-in for org.webrtc.MediaStream (WebRTC Android SDK): a remote stream's video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
