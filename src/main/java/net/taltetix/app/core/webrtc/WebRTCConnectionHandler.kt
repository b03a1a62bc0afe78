/*
 * Takes signaling events per user id: offers in and out, answers out, and ICE candidates by
 * direction.
 */
package net.taltetix.app.core.webrtc

interface WebRTCConnectionHandler {
    fun handleOfferIn(offerIn: org.webrtc.SessionDescription, uid: Int)
    fun handleAnswerOut(answerOut: org.webrtc.SessionDescription, uid: Int)
    fun handleCandidate(candidate: org.webrtc.IceCandidate, uid: Int, type: PeerConnectionType)
    fun handleOfferOut(uid: Int)
}
