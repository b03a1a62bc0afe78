/*
 * Keeps one WebRTC peer connection per user id and direction, creating each one on first use, and
 * drives the offer/answer and ICE exchange for them. It also owns the local camera capture that
 * feeds the outgoing connections. Signaling arrives through the WebRTCConnectionHandler overrides,
 * which look up or create a connection through get and pass the offers, answers and ICE candidates
 * they produce back out through delegate. Remote video tracks are stored in tracks by uid when a
 * stream is added. cleanup, stopStream and stopOwnStream close connections and release the camera.
 */
package net.taltetix.app.core.webrtc

import android.content.Context
import org.webrtc.Camera1Enumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WebRTCConnectionPool(val context: Context, val rootEglBase: EglBase): WebRTCConnectionHandler {

    /**
     * Local camera track; a new one is built on each startCapture, and it is disposed and nulled
     * by stopOwnStream and cleanup.
     */
    var ownVideoTrack: VideoTrack? = null
    var videoCapturer: VideoCapturer? = null

    /**
     * Keyed by uid and PeerConnectionType, so one uid can hold an incoming and an outgoing
     * connection at the same time.
     */
    private var connections = ConnectionStorage()
    /**
     * Keyed by uid alone and filled from onAddStream, so a later stream from the same uid replaces
     * the earlier track.
     */
    var tracks: HashMap<Int, VideoTrack> = HashMap()


    /**
     * Initializes the WebRTC library and builds the factory once per pool, with encoder and
     * decoder factories on rootEglBase's context, the same context the capture
     * SurfaceTextureHelper uses.
     */
    private var peerConnectionFactory = PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
    ).run {
        PeerConnectionFactory.Options().let { options ->
            DefaultVideoEncoderFactory(
                rootEglBase.eglBaseContext,
                true,
                true
            ).let { encoderFactory ->
                DefaultVideoDecoderFactory(rootEglBase.eglBaseContext).let { decoderFactory ->
                    PeerConnectionFactory.builder().setOptions(options)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory()
                }
            }
        }
    }

    var delegate: WebRTCConnectionPoolDelegate? = null

    /**
     * Passed to both createOffer and createAnswer: the session asks to receive video but not
     * audio.
     */
    private val constraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
    }

    /**
     * TCP candidates are disabled, all media is bundled on one transport with RTCP muxed, and
     * gathering continues after the first round, so new candidates keep reaching
     * delegate.sendIceCandidate.
     */
    private val config: PeerConnection.RTCConfiguration = PeerConnection.RTCConfiguration(
        listOf(
            PeerConnection.IceServer("stun:stun3.l.google.com:19302"),
            PeerConnection.IceServer("turn:203.0.113.10:8443?transport=tcp", "TURN_USERNAME", "TURN_PASSWORD")
        )
    ).apply {
        tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        keyType = PeerConnection.KeyType.ECDSA
    }

    /**
     * Every handler goes through here, so a candidate or answer for an unknown uid creates a new
     * connection instead of failing. The observer captures uid and type, so candidates and streams
     * are reported for the right peer and direction.
     */
    operator fun get(uid: Int, type: PeerConnectionType): PeerConnection {
        if (connections[uid, type] != null) return connections[uid, type]!!

        val peerConnection = peerConnectionFactory.createPeerConnection(
            config, object : CustomPeerConnectionObserver() {
                override fun onIceCandidate(iceCandidate: IceCandidate) {
                    super.onIceCandidate(iceCandidate)
                    delegate?.sendIceCandidate(iceCandidate, uid, type)
                }

                override fun onAddStream(mediaStream: MediaStream) {
                    super.onAddStream(mediaStream)
                    // Only the stream's first video track is kept and reported.
                    val track = mediaStream.videoTracks[0]
                    if (track != null) {
                        tracks[uid] = track
                        delegate?.didStartStream(uid, mediaStream, type)
                    }
                }
            })!!

        // Stored before returning so that later calls for the same uid and type reuse this
        // connection.
        connections[uid, type] = peerConnection

        return peerConnection
    }

    /**
     * Takes the first front-facing camera that yields a capturer. If there is none, it falls back
     * to the first other camera that does, and returns null when no camera can be opened.
     */
    private fun createFrontCameraCapturer(enumerator: Camera1Enumerator): VideoCapturer? {
        // First, try to find front facing camera
        val deviceNames = enumerator.deviceNames
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        // Front facing camera not found, try something else
        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        return null
    }

    /**
     * Same search as the front variant with the preference reversed: back-facing cameras first,
     * then any other.
     */
    private fun createBackCameraCapturer(enumerator: Camera1Enumerator): VideoCapturer? {
        // First, try to find back facing camera
        val deviceNames = enumerator.deviceNames
        for (deviceName in deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        // Back facing camera not found, try something else
        for (deviceName in deviceNames) {
            if (!enumerator.isBackFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        return null
    }

    /**
     * Uses the uid string as the stream id, matching handleOfferOut. It depends on ownVideoTrack
     * having been set by startCapture.
     */
    fun addOwnVideoTrackToPeerConnections() {
        val outgoing = connections.outgoing
        for (elem in outgoing.entries) elem.value.addTrack(ownVideoTrack, listOf(elem.key.toString()))
    }

    /**
     * Returns a new local track from a camera of the requested type. For any other camera type the
     * capturer stays null after the release below.
     */
    fun startCapture(cameraType: ChatManager.CameraType) : VideoTrack? {

        // Stops the previous capturer before it is replaced, and disposes of its helper and source.
        releaseCapturer()
        surfaceTextureHelper?.dispose()
        videoSource?.dispose()

        if (cameraType == ChatManager.CameraType.front) {
            // The false argument makes the enumerator capture into byte buffers rather than
            // textures.
            videoCapturer = createFrontCameraCapturer(Camera1Enumerator(false))
        } else if (cameraType == ChatManager.CameraType.back) {
            videoCapturer = createBackCameraCapturer(Camera1Enumerator(false))
        }


        // Order matters: the source must exist before the capturer is initialized with its
        // capturerObserver and the helper, and initialize must come before startCapture.
        videoCapturer?.let { videoCapturer ->
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast)
            videoSource?.let {
                surfaceTextureHelper =
                    SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
                videoCapturer.initialize(surfaceTextureHelper, context, it.capturerObserver)
            }
        }
        videoCapturer?.startCapture(1024, 720, 30)
        // This new track is not added to existing connections here;
        // addOwnVideoTrackToPeerConnections or a later handleOfferOut does that.
        ownVideoTrack = peerConnectionFactory.createVideoTrack("ownStream", videoSource)
        return ownVideoTrack
    }

    /**
     * Closes only the incoming connection for uid; an outgoing connection to the same uid stays
     * open.
     */
    fun stopStream(uid: Int) {
        tracks.remove(uid)
        connections[uid, PeerConnectionType.incoming]?.close()
        connections.remove(uid, PeerConnectionType.incoming)
    }

    /**
     * Stops the local camera and closes every outgoing connection, leaving incoming ones open.
     */
    fun stopOwnStream() {
        releaseCapturer()
        ownVideoTrack?.dispose()
        ownVideoTrack = null
        for (connection in connections.outgoing.values) connection.close()
        connections.outgoing.clear()
    }

    fun cleanup() {
        // Connections are closed while still stored, then the maps are emptied.
        connections.closeAllConnections()
        tracks.clear()
        connections.clear()
        ownVideoTrack?.dispose()
        ownVideoTrack = null
        releaseCapturer()
    }

    /** Stops the camera and lets go of it. */
    private fun releaseCapturer() {
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
    }

    /**
     * Kept between captures so the next startCapture can dispose of the previous source and
     * helper.
     */
    var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Adds a remote candidate, creating the connection if none exists yet.
     */
    override fun handleCandidate(candidate: IceCandidate, uid: Int, type: PeerConnectionType) {
        get(uid, type).addIceCandidate(candidate)
    }

    /**
     * Answering side: sets the remote offer on the incoming connection, then issues createAnswer
     * without waiting for that callback. The answer becomes the local description and goes out
     * through delegate.sendAnswer.
     */
    override fun handleOfferIn(offerIn: SessionDescription, uid: Int) {
        val connection = get(uid, PeerConnectionType.incoming)
        connection.setRemoteDescription(CustomSdpObserver(), offerIn)
        connection.createAnswer(object : CustomSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)
                connection.setLocalDescription(CustomSdpObserver(), sessionDescription)
                delegate?.sendAnswer(sessionDescription, uid)
            }
        }, constraints)
    }

    /**
     * A newly created outgoing connection gets the local track before the offer, so the offer
     * includes sending video. An existing connection is reused as it is.
     */
    override fun handleOfferOut(uid: Int) {
        val connection =
            if (connections[uid, PeerConnectionType.outgoing] == null) {
                val conn = get(uid, PeerConnectionType.outgoing)
                ownVideoTrack?.let { videoTrack ->
                    conn.addTrack(videoTrack, listOf(uid.toString()))
                }
                conn
            } else get(uid, PeerConnectionType.outgoing)
        connection.createOffer(object : CustomSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)
                connection.setLocalDescription(CustomSdpObserver(), sessionDescription)
                delegate?.sendOffer(sessionDescription, uid)
            }
        }, constraints)
    }

    /**
     * Completes outgoing negotiation by applying the peer's answer as the remote description.
     */
    override fun handleAnswerOut(answerOut: SessionDescription, uid: Int) =
        get(uid, PeerConnectionType.outgoing).setRemoteDescription(CustomSdpObserver(), answerOut)
}
