package net.taltetix.app.core.webrtc

import android.util.Log
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * Base observer for the pool's peer connections: logs each event; subclasses override what they
 * handle and call super.
 */
open class CustomPeerConnectionObserver : PeerConnection.Observer {

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        Log.d("PeerConnection", "onIceCandidate: ${iceCandidate.sdp}")
    }

    override fun onAddStream(mediaStream: MediaStream) {
        Log.d("PeerConnection", "onAddStream: ${mediaStream.videoTracks.size} video track(s)")
    }
}
