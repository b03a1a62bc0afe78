/*
 * Shows a one-to-one text and video chat with a single correspondent, combining locally stored
 * conversation data with a bound ChatService. onCreate resolves the correspondent from intent
 * extras, loads the conversation and its live message results, and binds the service; only when
 * the service connects does the activity get the ChatManager, register itself as its delegate and
 * attach the two video renderers. Menu items toggle the own camera stream, the correspondent's
 * stream and ending the chat. Their icons are recomputed through invalidateOptionsMenu whenever
 * the conversation object or the stream state changes. Leaving goes through closeActivity, which
 * clears the delegate, drops listeners, detaches views and unbinds before finishing.
 */
package net.taltetix.app.activities

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText

import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

import java.io.IOException

import kotlinx.android.synthetic.main.activity_chat.*

import net.taltetix.app.R
import net.taltetix.app.adapters.ChatAdapter
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.Status
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.core.webrtc.ChatManager.ConnectionState
import net.taltetix.app.core.webrtc.PeerConnectionType
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.Message
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmConversation
import net.taltetix.app.models.Token
import net.taltetix.app.services.ChatService
import net.taltetix.app.utils.EmojiParser

import org.webrtc.SurfaceViewRenderer

class ChatActivity : AppCompatActivity(), ChatManager.ChatManagerDelegate {

    /**
     * Comes from the bound service, and its state decides whether sending and video actions go
     * ahead: connection state, hasOwnStream and the EGL context.
     */
    internal lateinit var chatManager: ChatManager
    private lateinit var chatService: ChatService
    /**
     * True from onServiceConnected until unbindChatService or a service disconnect, so unbinding
     * happens at most once per bind.
     */
    private var chatServiceBound: Boolean = false
    private lateinit var chatServiceConnection: ServiceConnection

    private lateinit var emojIcon: EmojIconActions
    private lateinit var emojiconEditText: EmojiconEditText

    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var remoteVideoView: SurfaceViewRenderer

    /**
     * Taken from the "PROFILE" parcel, or failing that looked up locally by id in getChatData;
     * stays null when neither extra yields a user.
     */
    private var correspondent: RealmBriefUser? = null

    private var conversation: RealmConversation? = null
    /**
     * Live query results; the listener added in onCreate refreshes the adapter whenever they
     * change.
     */
    internal lateinit var messages: RealmResults<Message>

    /**
     * Matched in onActivityResult to restore views and listeners after the full-screen video
     * screen returns.
     */
    private val REQUEST_FULL_SCREEN = 1

    /**
     * Whether the correspondent's video is shown here; attachViews and handleHerStream set it, and
     * errors and ending the chat clear it.
     */
    private var hasHerStream: Boolean = false
    /**
     * Correspondent id, -1 until resolved; used for NotificationsManager.currentUser and every
     * per-peer ChatManager call.
     */
    private var userId: Int = -1
    private var ownId: Int = -1

    /**
     * Set only when the chat was opened through the "uid" string extra; makes onServiceConnected
     * fetch undelivered messages.
     */
    private var fromNotification: Boolean = false

    /**
     * Token and expiry are read once, when the activity object is constructed; checkToken uses
     * these copies.
     */
    private val token = DataStorage.token
    private val tokenExpires = DataStorage.getTokenExpires()

    /**
     * One player is reused for every sound, and playTweetSound resets it before each use.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        initViews()

        NotificationsManager.initNotificationsManager()

        initKeyboardView()

        ownId = DataManager.getInstance().getOwnProfile().id
        correspondent = intent.getParcelableExtra("PROFILE")

        checkToken()

        checkAndGetChatData()

        // correspondent may have been loaded by id in checkAndGetChatData; if it is still null,
        // userId stays -1.
        correspondent?.let { userId = it.id }

        // Marks this peer as the one on screen and removes notifications already posted for it.
        NotificationsManager.currentUser = userId
        NotificationsManager.stopAndRemoveNotifications(userId)

        // Must come after checkAndGetChatData, because conversation is only assigned there.
        addChangeListenerForConversation()

        DataManager.getInstance().updateBalance()

        // chatManager is assigned only in this callback, so anything that touches it must run
        // after the service connects. updateMenuButtons, onResume, closeActivity and onDestroy
        // check isInitialized for that reason.
        chatServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
                val binder = iBinder as ChatService.ChatBinder
                chatService = binder.service
                chatManager = chatService.chatManager

                // Chats opened from a notification first give the manager the list of known peers,
                // then ask it for undelivered messages.
                if (fromNotification) {
                    setContactsForUndeliveredMessages(chatManager)
                    chatManager.getUndeliveredMessages()
                }

                // The manager is initialized only while its own id is not positive, so a manager
                // the service already set up keeps its state.
                if (chatManager.ownId <= 0) {
                    chatManager.initialize(ownId)
                }

                chatManager.chatManagerDelegate = this@ChatActivity


                // The renderers need the manager's EGL context, so they can only be initialized
                // and attached here.
                initVideos()
                attachViews()

                chatServiceBound = true
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                chatServiceBound = false
            }
        }

        bindChatService()

        DataManager.getInstance().prepareConversationForStart(conversation)

        // messages is set either by checkAndGetChatData or here (empty when no correspondent was
        // resolved); the adapter below needs it.
        if (!::messages.isInitialized) {
            messages = DataManager.getInstance().getConversationMessages(userId)
        }

        val adapter = ChatAdapter(messages, this)
        val linearLayoutManager = LinearLayoutManager(this)
        // stackFromEnd fills the list from the bottom, so the latest messages sit next to the
        // input field.
        linearLayoutManager.stackFromEnd = true
        chatRecyclerView.adapter = adapter
        chatRecyclerView.layoutManager = linearLayoutManager

        if (supportActionBar != null) {
            supportActionBar?.title = correspondent?.firstName
        }

        // Any change to the results re-renders the whole list, not just the changed rows.
        messages.addChangeListener{ _ ->
            adapter.notifyDataSetChanged()
        }

        // Tapping a renderer opens full-screen video; true means the tapped view was the own
        // camera.
        localVideoView.setOnClickListener { startLiveChatActivity(true) }
        remoteVideoView.setOnClickListener { startLiveChatActivity(false) }

        sendButton.setOnClickListener { sendMessage() }
    }

    /**
     * Any change to the conversation object refreshes the menu, so updateMenuButtons re-reads
     * hasStream and status. startLiveChatActivity and closeActivity remove this listener;
     * onActivityResult adds it back.
     */
    private fun addChangeListenerForConversation(){
        conversation?.addChangeListener(RealmObjectChangeListener<RealmConversation> { realmModel, changeSet ->
            invalidateOptionsMenu()
        })
    }

    /**
     * Fallback order: the "PROFILE" parcel, then the "userId" int extra, then the "uid" string
     * extra parsed as an int. For example uid "42" leads to getChatData(42) with fromNotification
     * true; with none of them present nothing is loaded.
     */
    private fun checkAndGetChatData() {
        if (correspondent == null) {
            val tempId = intent.getIntExtra("userId", -1)
            if (tempId != -1) {
                getChatData(tempId)
            } else {
                val uid = Integer.parseInt(intent.extras?.getString("uid") ?: "-1")
                if (uid != -1) {
                    fromNotification = true
                    getChatData(uid)
                }
            }
        } else {
            correspondent?.id?.let {
                conversation = DataManager.getInstance().getConversation(it)
                messages = DataManager.getInstance().getConversationMessages(it)
            }
        }
    }

    /**
     * Builds the contact list from every stored conversation's userId, plus the correspondent when
     * its id is positive and not yet listed. Conversations for 3 and 7 with correspondent 9 give
     * [3, 7, 9]; correspondent 7 gives [3, 7].
     */
    private fun setContactsForUndeliveredMessages(chatManager: ChatManager?) {
        val peerIds = arrayListOf<Int>()
        val conversationsInfo = DataManager.getInstance(this).getConversationsInfo()

        for (conversationInfo in conversationsInfo) {
            peerIds.add(conversationInfo.userId)
        }

        correspondent?.let {
            if ((it.id > 0) && (!peerIds.contains(it.id))) {
                peerIds.add(it.id)
            }
        }

        chatManager?.contactIds = peerIds
    }

    /**
     * conversation and messages are loaded only when the local lookup finds a user, but
     * approveConversation is called for any id other than -1.
     */
    private fun getChatData(id: Int) {
        if (id == -1) {
            return
        }

        correspondent = DataManager.getInstance().getLocalBriefUser(id)

        correspondent?.id?.let {
            conversation = DataManager.getInstance().getConversation(it)
            messages = DataManager.getInstance().getConversationMessages(it)
        }

        DataManager.getInstance().approveConversation(id)
    }

    /**
     * ServerAPI is initialized only when a token exists and its expiry, in epoch milliseconds, is
     * not yet past; an expiry equal to the current time still passes, since the difference is 0.
     */
    private fun checkToken() {
        if (token != null) {
            if (tokenExpires - System.currentTimeMillis() >= 0) {
                ServerAPI.shared.initialize(Token(token, tokenExpires))
            }
        }
    }

    /**
     * Attaches the emoji popup to the root view, the message field and the emoji button.
     */
    private fun initKeyboardView() {
        emojiconEditText = messageEditText
        emojIcon = EmojIconActions(this, rootView, emojiconEditText, emojiButton)
        emojIcon.ShowEmojIcon()
    }

    /**
     * Checks run in order: coins above zero, then a connected manager and non-empty text, then the
     * correspondent being online. With zero coins the funds notice shows even for empty text;
     * empty text with coins shows nothing.
     */
    private fun sendMessage() {

        val messageText = EmojiParser.replaceUnicodeWithKey(messageEditText.text.toString())

        val coinsCount = DataManager.getInstance().getOwnProfile().coins

        if (coinsCount > 0) {
            if (chatManager.getState() == ConnectionState.connected && messageText != "") {
                if (correspondent!!.isOnline) {
                    // The first message in an empty conversation also sends an invite carrying a
                    // shortened copy of the text.
                    if (conversation!!.isEmpty()) {
                        DataManager.getInstance().sendInvite(userId, truncateString(messageText))
                    }
                    chatManager.sendMessage(messageText, userId)

                    onSendButtonClicked()
                } else {
                    NotificationsManager.showToast("Lady is offline", this)
                }
            } else if (chatManager.getState() != ConnectionState.connected && messageText != "") {
                NotificationsManager.showToast("You're offline. Please try later", this)
            }
        } else {
            NotificationsManager.showInsufficientFundsErrorNotification(this)
        }
    }

    /**
     * Strings of 50 or more characters are cut to their first 49. A 60-character message becomes
     * 49 characters, and a 49-character one is kept whole.
     */
    private fun truncateString(string: String): String {
        if (string.length >= 50) {
            return string.substring(0, 49)
        }

        return string
    }

    /**
     * Detaches both the outgoing and the incoming renderer for the current peer.
     */
    private fun detachVideoViews() {
        chatManager.detachViewFromStream(userId, PeerConnectionType.outgoing)
        chatManager.detachViewFromStream(userId, PeerConnectionType.incoming)
    }

    /**
     * Views and the conversation listener are released before LiveChatActivity starts.
     * onActivityResult restores them only on RESULT_OK.
     */
    private fun startLiveChatActivity(isOwnVideoClicked: Boolean) {
        detachVideoViews()
        conversation?.removeAllChangeListeners()
        val intent = Intent(this, LiveChatActivity::class.java)
        intent.putExtra("ownId", ownId)
        intent.putExtra("userId", userId)
        intent.putExtra("userName", correspondent?.firstName)
        intent.putExtra("isOwnVideoClicked", isOwnVideoClicked)
        startActivityForResult(intent, REQUEST_FULL_SCREEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a cancel, leaves the views detached and the conversation
        // listener removed.
        if ((requestCode == REQUEST_FULL_SCREEN) && (resultCode == RESULT_OK)) {
            attachViews()
            invalidateOptionsMenu()
            addChangeListenerForConversation()
        }
    }

    /**
     * Visibility and the keep-screen-on flag follow what the manager reports as attached; the
     * screen stays on only while remote video is attached.
     */
    private fun attachViews() {
        val outVideoAttached = chatManager.attachOutView(localVideoView)

        val inVideoAttached = chatManager.attachInView(userId, remoteVideoView)

        if (inVideoAttached) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            remoteVideoView.visibility = View.VISIBLE
            hasHerStream = true
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            remoteVideoView.visibility = View.GONE
            hasHerStream = false
        }

        if (outVideoAttached) {
            localVideoView.visibility = View.VISIBLE
        } else {
            localVideoView.visibility = View.GONE
        }
    }

    private fun initViews() {
        localVideoView = findViewById(R.id.local_gl_surface_view)
        remoteVideoView = findViewById(R.id.remote_gl_surface_view)
    }

    /**
     * Both renderers share the manager's EGL context; onDestroy releases them.
     */
    private fun initVideos() {
        localVideoView.init(chatManager.getEglBaseContext(), null)
        remoteVideoView.init(chatManager.getEglBaseContext(), null)
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Cleanup comes before finishing. The delegate and view steps are skipped when the service
     * never connected.
     */
    private fun closeActivity() {
        if (::chatManager.isInitialized) chatManager.clearChatManagerDelegate()
        conversation?.removeAllChangeListeners()
        if (::chatManager.isInitialized) detachVideoViews()
        unbindChatService()

        // When this activity is the only one in its task, MainActivity is started first, so
        // finishing does not leave the task empty.
        if (!isTaskRoot) {
            finish()
        } else {
            startMainActivity()
            finish()
        }
    }

    /**
     * Closing streams of other peers are ignored. Detaching and reattaching recomputes visibility
     * and the keep-screen-on flag.
     */
    override fun onStreamClosed(uid: Int) {
        if (uid == userId) {
            detachVideoViews()
            attachViews()
        }
    }

    override fun onAllStreamsClosed() {
        detachVideoViews()
        attachViews()

        invalidateOptionsMenu()
    }

    /**
     * The reconnect window receives the manager itself. After any error the own stream is
     * unpublished, both views are hidden and the screen may turn off again.
     */
    override fun onErrorReceived(message: ServiceMessage) {
        when (message) {
            ServiceMessage.RECONNECT_ERROR -> NotificationsManager.showReconnectWindow(chatManager, this)
            ServiceMessage.NO_COINS_ERROR -> NotificationsManager.showNoCoinsWindow(message, this)
            else -> NotificationsManager.showErrorWindow(message, this)
        }

        hasHerStream = false
        chatManager.unpublishStream()
        remoteVideoView.visibility = View.GONE
        localVideoView.visibility = View.GONE

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Only called when chatManager is initialized; the EGL base may be null, in which case nothing
     * happens.
     */
    private fun clearEglBase(){
        chatManager.getEglBase()?.detachCurrent()
        chatManager.getEglBase()?.releaseSurface()
    }

    /**
     * Marks the conversation read and resets the current-user marker set in onCreate before
     * releasing renderers and unbinding.
     */
    override fun onDestroy() {
        DataManager.getInstance().conversationMarkAsRead(conversation)
        NotificationsManager.currentUser = -1
        if (::chatManager.isInitialized) clearEglBase()
        localVideoView.release()
        remoteVideoView.release()
        unbindChatService()
        super.onDestroy()
    }

    /**
     * Reacts only to messages for the current correspondent: it scrolls toward the end of the list
     * and plays the sound.
     */
    override fun onMessageReceivedOrSent(userId: Int) {
        if ((correspondent != null) && (userId == correspondent?.id)) {
            val adapter = chatRecyclerView.adapter
            if (adapter != null) {
                chatRecyclerView.smoothScrollToPosition(adapter.itemCount)
            }
            playTweetSound()
        }
    }

    /**
     * Stops any playback in progress, resets the player and loads the asset by its offset and
     * length within the APK. The descriptor is closed once the data source is set. prepare is
     * synchronous, and failures are only logged.
     */
    private fun playTweetSound(){
        if (mediaPlayer.isPlaying){
            mediaPlayer.stop()
        }

        try {
            mediaPlayer.reset()
            val assetFileDescriptor = assets.openFd("tweetSent.mp3")
            mediaPlayer.setDataSource(assetFileDescriptor.fileDescriptor,
                    assetFileDescriptor.startOffset,
                    assetFileDescriptor.length)
            assetFileDescriptor.close()
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (exception: IllegalStateException){
            exception.printStackTrace()
        } catch (exception: IOException){
            exception.printStackTrace()
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called back
     * later, not during this call.
     */
    private fun bindChatService(){
        val chatServiceIntent = Intent(this, ChatService::class.java)
        bindService(chatServiceIntent, chatServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Guarded by chatServiceBound, so calls from both closeActivity and onDestroy unbind only
     * once.
     */
    private fun unbindChatService(){
        if (chatServiceBound){
            unbindService(chatServiceConnection)
            chatServiceBound = false
        }
    }

    /**
     * For example, 16 dp at a density of 2.0 gives 32 px, and fractional results are cut toward
     * zero by toInt.
     */
    private fun convertDpToPx(dpValue: Float): Int {
        val density = resources.displayMetrics
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, density)
        return px.toInt()
    }

    /**
     * The switch-camera item is always hidden in this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_chat, menu)
        val switchCameraItem = menu?.findItem(R.id.switch_camera)
        switchCameraItem?.isVisible = false
        return true
    }

    /**
     * Runs again after each invalidateOptionsMenu call, which is how stream and conversation
     * changes reach the icons.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        val herVideoButton = menu?.findItem(R.id.menu_her_video)
        val yourVideoButton = menu?.findItem(R.id.menu_your_video)
        val endChatButton = menu?.findItem(R.id.menu_end)

        updateMenuButtons(herVideoButton, yourVideoButton, endChatButton)

        menu?.close()
        return true
    }

    /**
     * Nothing changes until the service has connected and a conversation exists. The hasStream
     * checks come after the pressed-state icons and override them: a conversation without a stream
     * shows a disabled icon even while hasHerStream is true. End chat is enabled whenever the
     * status is not none.
     */
    private fun updateMenuButtons(herVideoItem: MenuItem?, ownVideoItem: MenuItem?, endChatItem: MenuItem?) {
        if (::chatManager.isInitialized) {
            if (conversation != null) {
                if (chatManager.hasOwnStream) {
                    ownVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video_pressed)
                } else {
                    ownVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video)
                }

                if (hasHerStream) {
                    herVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video_pressed)
                } else {
                    herVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video)
                }

                if (conversation?.hasStream == true && !hasHerStream) {
                    herVideoItem?.isEnabled = true
                    herVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video)

                } else if (conversation?.hasStream == false) {
                    herVideoItem?.isEnabled = false
                    herVideoItem?.icon = resources.getDrawable(R.drawable.ic_menu_video_disabled)
                }

                if (conversation?.getStatus() != Status.none) {
                    endChatItem?.isEnabled = true
                    endChatItem?.icon = resources.getDrawable(R.drawable.ic_menu_end_chat)
                } else {
                    endChatItem?.isEnabled = false
                    endChatItem?.icon = resources.getDrawable(R.drawable.ic_menu_end_chat_disabled)
                }
            }
        }
    }

    /**
     * Viewing her video needs coins above zero, while toggling the own video does not; every
     * action ends by refreshing the menu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> closeActivity()
            R.id.menu_your_video -> {
                handleOwnStream()
                invalidateOptionsMenu()
            }
            R.id.menu_her_video -> {
                if (DataManager.getInstance().getOwnProfile().coins > 0) {
                    handleHerStream()
                    invalidateOptionsMenu()
                } else {
                    NotificationsManager.showInsufficientFundsErrorNotification(this)
                }
            }
            R.id.menu_end -> {
                stopActiveChat()
                invalidateOptionsMenu()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Flips hasHerStream directly instead of waiting for attachViews to report the result.
     */
    private fun handleHerStream() {
        if (hasHerStream) {
            stopHerStream()
            hasHerStream = false
        } else {
            startHerStream()
            hasHerStream = true
        }
    }

    /**
     * Turning the own video on goes through the camera permission check; turning it off does not.
     */
    private fun handleOwnStream() {
        if (!chatManager.hasOwnStream) {
            checkPermissionsForStartOwnStream()
        } else {
            stopOwnStream()
        }
    }

    private fun startHerStream() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        chatManager.playStream(userId, remoteVideoView)
        remoteVideoView.visibility = View.VISIBLE
    }

    private fun startOwnStream() {
        chatManager.publishStream(localVideoView)
        localVideoView.visibility = View.VISIBLE
    }

    /**
     * Runtime permission checks apply from API 23; older versions grant CAMERA at install. Request
     * code 1001 is matched in onRequestPermissionsResult.
     */
    private fun checkPermissionsForStartOwnStream() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                val requestCode = 1001
                val permissions = arrayOf(Manifest.permission.CAMERA)
                requestPermissions(permissions, requestCode)
            } else {
                startOwnStream()
            }
        } else {
            startOwnStream()
        }
    }

    /**
     * An empty grantResults array, as from a cancelled request, counts as denied; other request
     * codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1001 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOwnStream()
                } else {
                    NotificationsManager.showToast("Permission denied", this)
                }
                return
            }
        }
    }

    /**
     * Clears the keep-screen-on flag that startHerStream set.
     */
    private fun stopHerStream() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        remoteVideoView.visibility = View.GONE
        chatManager.stopStream(userId)
    }

    /**
     * The outgoing renderer is detached before the stream is unpublished.
     */
    private fun stopOwnStream() {
        localVideoView.visibility = View.GONE
        chatManager.detachViewFromStream(userId, PeerConnectionType.outgoing)
        chatManager.unpublishStream()
    }

    /**
     * Detaches the own renderer, asks the manager to end the chat with this peer and hides both
     * views.
     */
    private fun stopActiveChat() {
        chatManager.detachViewFromStream(userId, PeerConnectionType.outgoing)
        chatManager.stopActiveChat(userId)

        remoteVideoView.visibility = View.GONE
        localVideoView.visibility = View.GONE
        hasHerStream = false
    }

    /**
     * The field is cleared only after a message was handed to the manager.
     */
    private fun onSendButtonClicked() {
        emojiconEditText.setText("")
    }

    /**
     * Back follows the same cleanup path as the home button.
     */
    override fun onBackPressed() {
        closeActivity()
    }

    /**
     * On the first resume the service may not be connected yet, in which case onServiceConnected
     * registers the delegate.
     */
    override fun onResume() {
        super.onResume()
        if (::chatManager.isInitialized) {
            chatManager.chatManagerDelegate = this
        }

        val adapter = chatRecyclerView.adapter
        if (adapter != null) {
            chatRecyclerView.smoothScrollToPosition(adapter.itemCount)
        }

    }
}
