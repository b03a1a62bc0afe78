/*
 * Sends session offers, answers and ICE candidates to a user id; candidates also carry the
 * connection direction.
 */
package net.taltetix.app.core.webrtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface WebRTCSignalingServer {
    fun sendOffer(offer: SessionDescription, uid: Int)
    fun sendAnswer(answer: SessionDescription, uid: Int)
    fun sendIceCandidate(candidate: IceCandidate, uid: Int, type: PeerConnectionType)
}
