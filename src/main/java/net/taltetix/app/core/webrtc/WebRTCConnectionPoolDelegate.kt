/*
 * Adds a stream-start notice, tagged by uid and direction, to the signaling callbacks.
 */
package net.taltetix.app.core.webrtc

import org.webrtc.MediaStream

interface WebRTCConnectionPoolDelegate : WebRTCSignalingServer {
    fun didStartStream(uid: Int, mediaStream: MediaStream, type: PeerConnectionType)
}
