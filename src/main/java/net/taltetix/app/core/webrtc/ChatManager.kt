/*
 * Coordinates a chat session over a command connection and a pool of WebRTC peer connections,
 * keeping a ChatHistory in step with both. Calls from the UI, such as sending messages, publishing
 * or playing video and attaching renderer views, become Command calls on the connection plus
 * changes in history. The class is also the delegate of both the connection and the pool. Server
 * commands arrive in didReceive and go to handlers, while the pool's offers, answers and ICE
 * candidates are serialized to JSON and sent as commands. Renderer views are kept in videoInView
 * and videoOutView so that tracks arriving later can be attached in didStartStream.
 */
package net.taltetix.app.core.webrtc

import android.content.Context
import android.util.Log
import net.taltetix.app.core.ChatHistory
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.Status
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class ChatManager(context: Context, rootEglBase: EglBase) :
    WSConnection.WSConnectionDelegate, WebRTCConnectionPoolDelegate {

    val history: ChatHistory
    /**
     * Stays 0 until initialize sets it, and logout sets it to -1. It is the argument of the
     * publish, stream-list and history commands, and handleClosedStream uses it to ignore the
     * user's own stream.
     */
    var ownId = 0
        private set
    /**
     * Only one incoming renderer is tracked, so playStream or attachInView for another uid
     * replaces it.
     */
    private var videoInView: SurfaceViewRenderer? = null
    /**
     * Set by publishStream or attachOutView and cleared by detachViewFromStream.
     */
    private var videoOutView: SurfaceViewRenderer? = null
    private val connection: WSConnection
    private val webrtc: WebRTCConnectionPool
    /**
     * Toggled by switchCamera; it also decides the mirroring of videoOutView, mirrored for front
     * and not mirrored for back.
     */
    private var cameraType = CameraType.front
    /**
     * True between publishStream and unpublishStream; stopActiveChat and handleClosedConnection
     * check it so that unpublishing happens only after a publish.
     */
    var hasOwnStream = false
    /**
     * Ids whose undelivered messages are requested on each connect; getUndeliveredMessages sends
     * them as a comma-separated list.
     */
    var contactIds: ArrayList<Int> = arrayListOf()
    /**
     * Maps a uid to whether it was in the latest stream list. Entries marked false are removed at
     * the end of handleReceiveAllStreams, so between calls the map holds only true entries.
     */
    private val ladiesStreamsAvailability: HashMap<Int, Boolean>
    var chatManagerDelegate: ChatManagerDelegate? = null

    // Reading always reports, and writing sets, the live state of the socket connection
    var connectionIsPaused: Boolean
        get() = connection.isPaused
        set(pause) {
            connection.isPaused = pause
        }

    enum class CameraType {
        front, back
    }

    enum class ConnectionState {
        connected, disconnected, connecting, noCoverage
    }

    /**
     * String values that arrive as the first argument of an error command; handleError compares
     * them by string to pick the alert.
     */
    enum class ErrorCode(val errorCode: String) {
        alreadyConnected("ALREADY_CONNECTED"),
        noCoins("NO_COINS"),
        payment("PAYMENT_PROCESSING")
    }

    /**
     * Passed to connection.call and compared with message.command in didReceive; incoming values
     * with no handler there are only logged.
     */
    enum class Command {
        // ws commands
        stopChat,
        sendPrivateMessage,
        initSubscribeStream,
        stopSubscribeStreamClient,
        startPublishStreamClient,
        stopPublishStreamClient,
        getHistoryByContactIds,
        notSendMessages,
        getAllStreams,
        connectFromServer,
        authError,
        unknown,
        receivePrivateMessage,
        paidChatStarted,
        paidChatStopped,
        warning,
        error,

        // webrtc - ws
        offerSubscribe,
        removeuser,
        joinuser,
        initPeerConnectionPublish,
        initPeerConnectionSubscribe,
        iceCandidateSubscribeClient,
        iceCandidatePublishClient,
        offer,
        answer,
        newStream,
        closeStream,
        receiveVideoMode,
        receiveAllStreams,
        startSubscribeStreamClient
    }

    /**
     * Each callback is invoked through a nullable reference, so the event is dropped when no
     * delegate is set.
     */
    interface ChatManagerDelegate {
        fun onErrorReceived(message: ServiceMessage)
        fun onMessageReceivedOrSent(userId: Int)
        fun onStreamClosed(uid: Int)
        fun onAllStreamsClosed()
    }

    /**
     * Until this runs, neither the connection nor the pool has this object as delegate. The id is
     * stored and passed to the connection before the delegates are registered.
     */
    fun initialize(uid: Int) {
        ownId = uid
        connection.initialize(uid)
        connection.delegate = this
        webrtc.delegate = this
    }

    fun clearChatManagerDelegate() {
        chatManagerDelegate = null
    }

    fun getEglBaseContext(): EglBase.Context {
        return webrtc.rootEglBase.eglBaseContext
    }

    fun getEglBase(): EglBase? {
        return webrtc.rootEglBase
    }

    /**
     * Passes true to close whenever an error code is given. The code is then mapped to an alert
     * plus a DataManager update; with null, the close is the only effect.
     */
    fun disconnect(error: ErrorCode? = null) {
        connection.close(error != null)
        when (error) {
            ErrorCode.alreadyConnected -> showReconnectionAlert()
            ErrorCode.noCoins -> {
                showAlert(ServiceMessage.NO_COINS_ERROR)
                DataManager.getInstance().markUserHasNoCoins()
            }
            ErrorCode.payment -> {
                showAlert(ServiceMessage.PAYMENT_ERROR)
                DataManager.getInstance().updateBalance()
            }
            else -> {}
        }
    }

    /**
     * Does nothing unless a local preview is attached. Otherwise it flips the camera and
     * mirroring, restarts capture with the new camera, sinks the returned track into the preview
     * and adds the own track to the peer connections again.
     */
    fun switchCamera() {
        if (videoOutView == null) return
        when (cameraType) {
            CameraType.front -> {
                cameraType = CameraType.back
                videoOutView?.setMirror(false)
            }
            CameraType.back -> {
                cameraType = CameraType.front
                videoOutView?.setMirror(true)
            }
        }
        val ownTrack = webrtc.startCapture(cameraType)
        ownTrack?.addSink(videoOutView)
        webrtc.addOwnVideoTrackToPeerConnections()
    }

    fun unpause() {
        connection.isPaused = false
    }

    /**
     * Tears down chat, stream and pool state as after a disconnect. resume calls only
     * connection.resume and rebuilds none of this state here.
     */
    fun suspend() {
        connection.suspend()
        handleClosedConnection()
    }

    fun resume() {
        connection.resume()
    }

    fun connect() {
        connection.connect()
    }

    /**
     * Resets the id and the own-stream and availability state, then cleans up the pool and the
     * connection; history is not touched here.
     */
    fun logout() {
        ownId = -1
        hasOwnStream = false
        ladiesStreamsAvailability.clear()
        webrtc.cleanup()
        connection.cleanup()
    }

    private fun showAlert(message: ServiceMessage) {
        chatManagerDelegate?.onErrorReceived(message)
    }

    private fun showReconnectionAlert() {
        chatManagerDelegate?.onErrorReceived(ServiceMessage.RECONNECT_ERROR)
    }

    /**
     * History and the delegate are updated right after the call, without waiting for any reply.
     */
    fun sendMessage(text: String, uid: Int) {
        connection.call(Command.sendPrivateMessage, uid, text)
        history.addOutgoingMessage(text, uid)
        history.approve(uid)
        chatManagerDelegate?.onMessageReceivedOrSent(uid)
    }

    /**
     * A null conversation does not return early, since null is not Status.none, so stopChat is
     * still sent for an unknown uid. A playing video from uid is stopped, and the user's own
     * publish is ended, before the stopChat command is sent.
     */
    fun stopActiveChat(uid: Int) {
        val conversation = history[uid]
        if (conversation?.getStatus() == Status.none) return
        if (conversation?.getStatus() == Status.video) stopStream(uid)
        if (hasOwnStream) unpublishStream()
        connection.call(Command.stopChat, uid)
        history.stopActiveChat(uid)
        chatManagerDelegate?.onMessageReceivedOrSent(uid)
    }

    /**
     * Called when a held track is played or a remote offer arrives.
     */
    private fun prepareConversationForStream(uid: Int) {
        history.addStream(uid)
        DataManager.getInstance().conversationStartVideo(uid)
    }

    /**
     * An existing track is attached at once. Otherwise the server is asked to start the
     * subscription, and the track is attached later in didStartStream to the videoInView stored
     * here.
     */
    fun playStream(uid: Int, view: SurfaceViewRenderer) {
        videoInView = view
        val inTrack = webrtc.tracks[uid]
        if (inTrack != null) {
            prepareConversationForStream(uid)
            attachInView(uid, view)
        } else {
            connection.call(Command.initSubscribeStream, uid)
        }
    }

    /**
     * The view is stored and mirrored first so the track returned by startCapture can be sunk into
     * it at once. If startCapture returns null, hasOwnStream is still set to true.
     */
    fun publishStream(view: SurfaceViewRenderer) {
        videoOutView = view
        videoOutView?.setMirror(true)
        connection.call(Command.startPublishStreamClient, ownId)
        DataManager.getInstance().setCamStatus(true)
        val outTrack = webrtc.startCapture(cameraType)
        outTrack?.addSink(videoOutView)
        hasOwnStream = true
    }

    fun unpublishStream() {
        webrtc.stopOwnStream()
        hasOwnStream = false
        DataManager.getInstance().setCamStatus(false)
        connection.call(Command.stopPublishStreamClient, ownId)
    }

    /**
     * Does nothing unless a track for uid is held, so history, DataManager and the server are only
     * told to stop streams that are playing.
     */
    fun stopStream(uid: Int) {
        val inTrack = webrtc.tracks[uid]
        if (inTrack != null) {
            webrtc.stopStream(uid)
            history.stopStream(uid)
            DataManager.getInstance().conversationStopVideo(uid)
            connection.call(Command.stopSubscribeStreamClient, uid)
        }
    }

    /**
     * The stored view for the given direction is cleared even when no track exists; the sink is
     * removed only when both track and view are present.
     */
    fun detachViewFromStream(uid: Int, type: PeerConnectionType) {
        var view: SurfaceViewRenderer?
        var track: VideoTrack?
        if (type == PeerConnectionType.outgoing) {
            view = videoOutView
            videoOutView = null
            track = webrtc.ownVideoTrack
        } else {
            view = videoInView
            videoInView = null
            track = webrtc.tracks[uid]
        }
        if (track == null || view == null) return
        track.removeSink(view)
    }

    /**
     * The view is stored even without a track, so a later didStartStream can attach it; the method
     * returns true only when the sink was added now.
     */
    fun attachInView(uid: Int, view: SurfaceViewRenderer): Boolean {
        videoInView = view
        videoInView?.setMirror(false)
        val inTrack = webrtc.tracks[uid]
        if (inTrack != null) {
            inTrack.addSink(view)
            return true
        }
        return false
    }

    /**
     * Returns false without storing the view when nothing is published. Otherwise it stores the
     * view with mirroring that matches cameraType and returns whether the own track existed.
     */
    fun attachOutView(view: SurfaceViewRenderer): Boolean {
        if (!hasOwnStream) return false
        videoOutView = view
        when (cameraType) {
            CameraType.front -> videoOutView?.setMirror(true)
            CameraType.back -> videoOutView?.setMirror(false)
        }
        val outTrack = webrtc.ownVideoTrack
        if (outTrack != null) {
            outTrack.addSink(view)
            return true
        }
        return false
    }

    /**
     * Incoming connections use the subscribe candidate command and all others use the publish one.
     * The JSON keys are the same ones that the two candidate handlers read back.
     */
    override fun sendIceCandidate(
        candidate: IceCandidate,
        uid: Int,
        type: PeerConnectionType
    ) {
        val command: Command =
            if (type === PeerConnectionType.incoming) Command.iceCandidateSubscribeClient else Command.iceCandidatePublishClient
        val stringCandidate = convertIceCandidateToString(candidate)
        connection.call(command, uid, stringCandidate)
    }

    private fun convertIceCandidateToString(candidate: IceCandidate): String {
        val paramJSON = JSONObject()
        paramJSON.put("candidate", candidate.sdp)
        paramJSON.put("sdpMid", candidate.sdpMid)
        paramJSON.put("sdpMLineIndex", candidate.sdpMLineIndex)

        return String(paramJSON.toString().toByteArray(), Charsets.UTF_8)
    }

    /**
     * The SDP type is lowercased, for example OFFER becomes offer, which is the form handleOffer
     * passes to fromCanonicalForm.
     */
    override fun sendOffer(offer: SessionDescription, uid: Int) {
        val paramJSON = JSONObject()
        paramJSON.put("sdp", offer.description)
        paramJSON.put("type", offer.type.toString().lowercase())
        val result = String(paramJSON.toString().toByteArray(), Charsets.UTF_8)
        connection.call(Command.offer, uid, result)
    }

    override fun sendAnswer(answer: SessionDescription, uid: Int) {
        val paramJSON = JSONObject()
        paramJSON.put("sdp", answer.description)
        paramJSON.put("type", answer.type.toString().lowercase())
        val result = String(paramJSON.toString().toByteArray(), Charsets.UTF_8)
        connection.call(Command.answer, uid, result)
    }

    /**
     * For an incoming stream the server is told that the subscription has started. If no view is
     * stored yet, the track stays unattached until attachInView or attachOutView is called.
     */
    override fun didStartStream(uid: Int, mediaStream: MediaStream, type: PeerConnectionType) {
        if (type === PeerConnectionType.incoming) connection.call(Command.startSubscribeStreamClient, uid)
        val view: SurfaceViewRenderer?
        val track: VideoTrack?
        if (type === PeerConnectionType.outgoing) {
            view = videoOutView
            track = webrtc.ownVideoTrack
        } else {
            view = videoInView
            track = webrtc.tracks[uid]
        }
        if (track == null) return
        if (view != null) track.addSink(view)
    }

    fun getState(): ConnectionState? {
        return connection.state
    }

    fun getAllStreams() {
        connection.call(Command.getAllStreams, ownId)
    }

    override fun didStartConnecting() {
    }

    /**
     * Each connect fetches undelivered messages for contactIds again, along with the stream list.
     */
    override fun didConnect() {
        getUndeliveredMessages()
        getAllStreams()
    }

    /**
     * ArrayList.toString gives for example [3, 17, 42]; removing the brackets and spaces leaves
     * 3,17,42. An empty list gives an empty string.
     */
    fun getUndeliveredMessages() {
        val participants = contactIds.toString().replace("[", "")
            .replace("]", "").replace(" ", "")
        connection.call(Command.getHistoryByContactIds, ownId, participants)
    }

    override fun didDisconnect() {
        handleClosedConnection()
    }

    /**
     * Used by both didDisconnect and suspend. It ends all active chats, resets stream
     * availability, unpublishes if needed, cleans up the pool and tells the delegate that every
     * stream is closed.
     */
    fun handleClosedConnection() {
        history.stopActiveChats()
        history.resetStreamAvailability()
        if (hasOwnStream) unpublishStream()
        webrtc.cleanup()
        chatManagerDelegate?.onAllStreamsClosed()
    }

    /**
     * Thirteen commands are handled here; any other command is only logged at debug level.
     */
    override fun didReceive(message: MessageIn) {
        when (message.command) {
            Command.receivePrivateMessage -> handleNewMessage(message)
            Command.paidChatStarted -> handleStartedChat(message)
            Command.paidChatStopped -> handleStoppedChat(message)
            Command.error -> handleError(message)
            Command.iceCandidateSubscribeClient -> handleIceCandidateSubscribe(message)
            Command.iceCandidatePublishClient -> handleIceCandidatePublish(message)
            Command.closeStream -> handleClosedStream(message)
            Command.receiveAllStreams -> handleReceiveAllStreams(message)
            Command.notSendMessages -> handleNotSendMessages(message)
            Command.authError -> showAlert(ServiceMessage.CHAT_SESSION_DISCONNECTED)
            Command.offer -> handleOffer(message)
            Command.initPeerConnectionPublish -> createOfferPublish(message)
            Command.answer -> handleAnswerPublish(message)
            else -> Log.d("Result", "unknown cmd ${message.command}")
        }
    }

    /**
     * A null or zero uid is ignored, the same guard used by the offer, answer and candidate
     * handlers.
     */
    private fun createOfferPublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return
        webrtc.handleOfferOut(message.uid)
    }

    /**
     * The conversation is marked as streaming before the SDP is parsed. The data must be JSON with
     * type and sdp, and a missing or non-string type throws here.
     */
    private fun handleOffer(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return
        prepareConversationForStream(message.uid)
        val json = JSONObject(message.data)
        val type = json["type"] as String
        val typeCanonical = SessionDescription.Type.fromCanonicalForm(type)
        val description = json.getString("sdp")
        val offer = SessionDescription(typeCanonical, description)
        webrtc.handleOfferIn(offer, message.uid)
    }

    /**
     * Parses the answer as handleOffer does but leaves history untouched, and passes it to the
     * outgoing side of the pool.
     */
    private fun handleAnswerPublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return
        val json = JSONObject(message.data)
        val type = json["type"] as String
        val typeCanonical = SessionDescription.Type.fromCanonicalForm(type)
        val description = json.getString("sdp")
        val answer = SessionDescription(typeCanonical, description)
        webrtc.handleAnswerOut(answer, message.uid)
    }

    /**
     * An empty batch is skipped.
     */
    private fun handleNotSendMessages(message: MessageIn) {
        val messages = message.getMessagesArgument()
        if (messages.size != 0) history.addMessages(messages)
    }

    /**
     * Rebuilds the candidate from the JSON that convertIceCandidateToString produces; getString
     * and getInt throw if a key is missing.
     */
    private fun handleIceCandidateSubscribe(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return
        val paramJSON = JSONObject(message.data)
        val iceCandidate = IceCandidate(
            paramJSON.getString("sdpMid"),
            paramJSON.getInt("sdpMLineIndex"),
            paramJSON.getString("candidate")
        )
        webrtc.handleCandidate(
            iceCandidate,
            message.uid,
            PeerConnectionType.incoming
        )
    }

    /**
     * Parsing is the same as in handleIceCandidateSubscribe; only the direction passed to the pool
     * differs.
     */
    private fun handleIceCandidatePublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return
        val paramJSON = JSONObject(message.data)
        val iceCandidate = IceCandidate(
            paramJSON.getString("sdpMid"),
            paramJSON.getInt("sdpMLineIndex"),
            paramJSON.getString("candidate")
        )
        webrtc.handleCandidate(
            iceCandidate,
            message.uid,
            PeerConnectionType.outgoing
        )
    }

    /**
     * An unknown value still disconnects, but with close(false) and no alert.
     */
    private fun handleError(message: MessageIn) {
        val errorType = message.getStringArgument(0)
        when (errorType) {
            ErrorCode.alreadyConnected.errorCode -> disconnect(ErrorCode.alreadyConnected)
            ErrorCode.noCoins.errorCode -> disconnect(ErrorCode.noCoins)
            ErrorCode.payment.errorCode -> disconnect(ErrorCode.payment)
            else -> disconnect(null)
        }
    }

    /**
     * The uid is argument 1. Stream and chat state are cleared in history and the pool drops the
     * stream before the delegate is told and the balance is refreshed.
     */
    private fun handleStoppedChat(message: MessageIn) {
        val uid = message.getIntArgument(1)
        history.stopStream(uid)
        history.stopActiveChat(uid)
        webrtc.stopStream(uid)
        chatManagerDelegate?.onMessageReceivedOrSent(uid)
        DataManager.getInstance().updateBalance()
    }

    private fun handleStartedChat(message: MessageIn) {
        val uid = message.getIntArgument(1)
        history.startActiveChat(uid)
        history.approve(uid)
        chatManagerDelegate?.onMessageReceivedOrSent(uid)
        DataManager.getInstance().updateBalance()
    }

    /**
     * Argument 0 is the sender uid and argument 1 is the text.
     */
    private fun handleNewMessage(message: MessageIn) {
        val uid = message.getIntArgument(0)
        val text = message.getStringArgument(1)
        history.addIncomingMessage(text, uid)
        chatManagerDelegate?.onMessageReceivedOrSent(uid)
    }

    /**
     * Negative uids and the user's own id are ignored, so closing the user's own published stream
     * does not clear remote-stream state here.
     */
    private fun handleClosedStream(message: MessageIn) {
        val uid = message.getIntArgument(0)
        if (uid < 0 || uid == ownId) {
            return
        }
        history.removeStream(uid)
        webrtc.stopStream(uid)
        chatManagerDelegate?.onStreamClosed(uid)
    }

    /**
     * Example: the map {5=true, 9=true} and the list [9, 12] give {5=false, 9=true, 12=true}.
     * History then gains streams 9 and 12 and loses 5, and 5 is removed from the map.
     */
    private fun handleReceiveAllStreams(message: MessageIn) {
        updateLadiesStreamsAvailability(message.getStreams())
        val iterator: Iterator<Map.Entry<Int, Boolean>> =
            ladiesStreamsAvailability.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value == true) {
                history.addStream(entry.key)
            } else {
                history.removeStream(entry.key)
            }
        }
        removeNotAvailableLadiesStreams()
    }

    /**
     * Every known uid is marked false, then every listed uid true, and new uids are added as true.
     * Assigning to an existing key does not change the HashMap's structure, so the iterator stays
     * valid.
     */
    private fun updateLadiesStreamsAvailability(availableStreams: ArrayList<Int>) {
        val iterator: Iterator<Map.Entry<Int, Boolean>> =
            ladiesStreamsAvailability.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            ladiesStreamsAvailability[entry.key] = false
        }
        for (elem in availableStreams) {
            ladiesStreamsAvailability[elem] = true
        }
    }

    /**
     * Keys are collected first and removed after the loop, because removing from the map while
     * iterating its entries would throw ConcurrentModificationException.
     */
    private fun removeNotAvailableLadiesStreams() {
        val keysToBeDeleted: ArrayList<Int> = ArrayList()
        val iterator: Iterator<Map.Entry<Int, Boolean>> =
            ladiesStreamsAvailability.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value == false) {
                keysToBeDeleted.add(entry.key)
            }
        }
        for (key in keysToBeDeleted) {
            ladiesStreamsAvailability.remove(key)
        }
    }

    companion object {
        private var chatManager: ChatManager? = null

        /**
         * Creates the instance on the first call only, and rootEglBase must be non-null then.
         * Later calls ignore both arguments and return the existing instance.
         */
        fun getInstance(context: Context, rootEglBase: EglBase?): ChatManager {
            if (chatManager == null) {
                if (rootEglBase == null) throw NullPointerException("rootEglBase must not be null")
                chatManager = ChatManager(context, rootEglBase)
            }
            return chatManager!!
        }
    }

    /**
     * Creates the history, connection, pool and availability map; this object becomes delegate of
     * the connection and pool only later, in initialize.
     */
    init {
        history = ChatHistory()
        connection = WSConnection(context)
        webrtc = WebRTCConnectionPool(context, rootEglBase)
        ladiesStreamsAvailability = HashMap()
    }
}
