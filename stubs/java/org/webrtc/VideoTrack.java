// Stand-in for org.webrtc.VideoTrack (WebRTC Android SDK): keeps its sinks; no frames reach them.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        checkNotDisposed();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
    }
}
