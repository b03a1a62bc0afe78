/*
 * Shows a live video chat with one user by wiring two SurfaceViewRenderer views to streams held by
 * a ChatManager taken from a bound ChatService. onCreate reads the ids, name and layout choice
 * from the intent, looks up the conversation and binds the service. The renderers are initialised
 * and streams attached only after the service connects. isOwnVideoClicked decides which renderer
 * shows the remote stream and which the local one. Menu icons and enabled states are recomputed
 * from the conversation, the manager and hasHerStream each time invalidateOptionsMenu runs.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener
import java.io.IOException
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.Status
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.core.webrtc.PeerConnectionType
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.RealmConversation
import net.taltetix.app.services.ChatService
import org.webrtc.SurfaceViewRenderer

class LiveChatActivity : AppCompatActivity(), ChatManager.ChatManagerDelegate {

    /**
     * Set only in onServiceConnected. Any use before the service connects throws
     * UninitializedPropertyAccessException, which is why updateMenuButtons, onDestroy and
     * backToChatActivity check isInitialized.
     */
    lateinit var chatManager: ChatManager
    /**
     * Found in initViews during onCreate, but they can only render after initVideos gives them the
     * manager's EGL context.
     */
    private lateinit var largeVideoView: SurfaceViewRenderer
    private lateinit var smallVideoView: SurfaceViewRenderer
    /**
     * Taken from intent extras, and 0 when an extra is missing. userId selects the remote peer's
     * stream and conversation, while ownId is used only when detaching the outgoing view.
     */
    private var ownId: Int = 0
    private var userId: Int = 0
    /**
     * Set from the boolean results of attachInView and attachOutView and flipped by the menu
     * toggles. The her-video icon and the keep-screen-on flag follow hasHerStream, but the
     * own-video icon reads chatManager.hasOwnStream instead of hasOwnStream.
     */
    private var hasHerStream: Boolean = false
    private var hasOwnStream: Boolean = false
    /**
     * When true, the local camera fills the large view and the remote stream sits in the small
     * one; when false, the roles are reversed.
     */
    private var isOwnVideoClicked = false
    /**
     * Null when the data manager has no conversation for userId; then no change listener is added
     * and updateMenuButtons leaves the menu items as they are.
     */
    private var conversation: RealmConversation? = null
    private lateinit var chatServiceConnection: ServiceConnection
    /**
     * Guards unbindService, so backToChatActivity followed by onDestroy unbinds only once.
     */
    private var chatServiceBound: Boolean = false
    private lateinit var chatService: ChatService
    private var userName: String = ""
    /**
     * One player is reused for every message sound, and playTweetSound resets it before each use.
     */
    private val mediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        ownId = intent.getIntExtra("ownId", 0)
        userId = intent.getIntExtra("userId", 0)
        userName = intent.getStringExtra("userName") ?: ""

        isOwnVideoClicked = intent.getBooleanExtra("isOwnVideoClicked", false)

        conversation = DataManager.getInstance().getConversation(userId)

        // Each change to the conversation invalidates the menu, so onPrepareOptionsMenu re-reads
        // hasStream and the status.
        conversation?.addChangeListener(object : RealmObjectChangeListener<RealmConversation>{
            override fun onChange(
                t: RealmConversation,
                changeSet: ObjectChangeSet?
            ) {
                invalidateOptionsMenu()
            }
        })

        supportActionBar?.title = userName

        // initViews must run before binding, because onServiceConnected and the click listener
        // below use the renderers.
        initViews()
        setupChatServiceConnection()

        // Each tap flips the layout, then detaches and reattaches both streams so each moves to
        // the other renderer.
        smallVideoView.setOnClickListener { view ->
            isOwnVideoClicked = !isOwnVideoClicked
            updateVideoViews()
        }
    }

    private fun setupChatServiceConnection() {

        chatServiceConnection = object : ServiceConnection {
            // Called on the main thread once binding succeeds. The order matters: the manager must
            // be set before initVideos reads its EGL context, and the renderers must be
            // initialised before attachViews hands them to streams.
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as ChatService.ChatBinder
                chatService = binder.service
                chatManager = chatService.chatManager
                // Registers this activity for error, message and stream-closed callbacks.
                chatManager.chatManagerDelegate = this@LiveChatActivity
                initVideos()
                attachViews()
                chatServiceBound = true
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                chatServiceBound = false
            }
        }
        bindChatService()
    }

    private fun bindChatService() {
        val intent = Intent(this, ChatService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, chatServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindChatService() {
        if (chatServiceBound) {
            unbindService(chatServiceConnection)
            chatServiceBound = false
        }
    }

    /**
     * Shows a dialog chosen by message type, then tears down local video: it clears the remote
     * flag, unpublishes the own stream, hides both renderers and lets the screen sleep.
     */
    override fun onErrorReceived(message: ServiceMessage) {
        when (message) {
            ServiceMessage.RECONNECT_ERROR ->
                NotificationsManager.showReconnectWindow(chatManager, this)

            ServiceMessage.NO_COINS_ERROR ->
                NotificationsManager.showNoCoinsWindow(message, this)

            else ->
                NotificationsManager.showErrorWindow(message, this)
        }

        hasHerStream = false
        chatManager.unpublishStream()
        smallVideoView.visibility = View.GONE
        largeVideoView.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onMessageReceivedOrSent(userId: Int) {
        playTweetSound()
    }

    /**
     * Stops any sound still playing. reset returns the player to idle so a new data source can be
     * set; without it, setDataSource throws IllegalStateException on a player that is already
     * prepared. Failures are printed and the sound is skipped.
     */
    private fun playTweetSound() {
        if (mediaPlayer.isPlaying)
            mediaPlayer.stop()

        try {
            mediaPlayer.reset()
            // The asset descriptor points into the package, so the source is set from its offset
            // and length, and the descriptor is closed as soon as setDataSource returns.
            val afd = assets.openFd("tweetSent.mp3")
            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onAllStreamsClosed() {
        updateVideoViews()
        invalidateOptionsMenu()
    }

    /**
     * Only the closing of the peer's stream redraws the views; closures for other uids are
     * ignored.
     */
    override fun onStreamClosed(uid: Int) {
        if (uid == userId)
            updateVideoViews()
    }

    private fun initViews() {
        smallVideoView = findViewById(R.id.small_gl_surface_view)
        largeVideoView = findViewById(R.id.large_gl_surface_view)
    }

    /**
     * Both renderers share the manager's EGL context. setZOrderMediaOverlay(true) layers the small
     * surface above the large one, since both are SurfaceViews.
     */
    private fun initVideos() {
        smallVideoView.init(chatManager.getEglBaseContext(), null)
        largeVideoView.init(chatManager.getEglBaseContext(), null)
        smallVideoView.setMirror(false)
        largeVideoView.setMirror(false)
        smallVideoView.setZOrderMediaOverlay(true)
    }

    /**
     * Detaching first clears both directions for userId, and then attachViews binds them again in
     * the current layout.
     */
    private fun updateVideoViews() {
        detachVideoViews()
        attachViews()
    }

    private fun detachVideoViews() {
        chatManager.detachViewFromStream(userId, PeerConnectionType.outgoing)
        chatManager.detachViewFromStream(userId, PeerConnectionType.incoming)
    }

    /**
     * Attaches the remote and local streams to the renderers chosen by isOwnVideoClicked and
     * stores the boolean results as the two flags. For example, with isOwnVideoClicked false and
     * only the remote stream available, hasHerStream becomes true and hasOwnStream false, so the
     * large view is shown with the screen kept on and the small view is hidden. Keep-screen-on
     * follows the remote stream only.
     */
    private fun attachViews() {
        if (isOwnVideoClicked) {
            hasHerStream = chatManager.attachInView(userId, smallVideoView)
            hasOwnStream = chatManager.attachOutView(largeVideoView)

            if (hasHerStream) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                smallVideoView.visibility = View.VISIBLE
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                smallVideoView.visibility = View.GONE
            }

            if (hasOwnStream)
                largeVideoView.visibility = View.VISIBLE
            else
                largeVideoView.visibility = View.GONE

        } else if (!isOwnVideoClicked) {
            hasHerStream = chatManager.attachInView(userId, largeVideoView)
            hasOwnStream = chatManager.attachOutView(smallVideoView)

            if (hasHerStream) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                largeVideoView.visibility = View.VISIBLE
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                largeVideoView.visibility = View.GONE
            }

            if (hasOwnStream)
                smallVideoView.visibility = View.VISIBLE
            else
                smallVideoView.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)

        // The camera switch item is forced visible here; selecting it does nothing unless
        // hasOwnStream is true.
        val cameraSwap = menu?.findItem(R.id.switch_camera)
        cameraSwap?.setVisible(true)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to the superclass call, so the return value is whatever
     * AppCompatActivity gives.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> backToChatActivity()
            R.id.menu_her_video -> {
                // Watching the peer's video needs a positive coin balance. With zero or fewer
                // coins an error notification is shown and no stream state changes.
                if (DataManager.getInstance().getOwnProfile().coins > 0) {
                    handleHerStream()
                    invalidateOptionsMenu()
                }
                else
                    NotificationsManager.showInsufficientFundsErrorNotification(this)
            }
            R.id.menu_your_video -> {
                handleOwnStream()
                invalidateOptionsMenu()
            }
            R.id.menu_end -> {
                stopActiveChat()
                invalidateOptionsMenu()
            }
            R.id.switch_camera -> switchCamera()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs whenever the menu is shown or invalidated; it looks up the three stream items and lets
     * updateMenuButtons set their icons and enabled state.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val herVideo = menu?.findItem(R.id.menu_her_video)
        val yourVideo = menu?.findItem(R.id.menu_your_video)
        val endChat = menu?.findItem(R.id.menu_end)

        updateMenuButtons(herVideo, yourVideo, endChat)
        menu?.close()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * For example, if the conversation has a stream and hasHerStream is false, her-video is
     * enabled with the plain icon. If the conversation has no stream, her-video is disabled
     * whatever hasHerStream says. If both are true, the pressed icon set earlier stays. End chat
     * is enabled for any status other than none.
     */
    private fun updateMenuButtons(herVideo: MenuItem?, ownVideo: MenuItem?, endChat: MenuItem?) {
        // Copying the property into a local value lets the null check smart-cast it.
        val conversation = conversation
        // The chat manager is only set once the chat service is connected
        if (this::chatManager.isInitialized && conversation != null) {
            if (chatManager.hasOwnStream) {
                ownVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video_pressed))
            } else
                ownVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video))

            if (hasHerStream) {
                herVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video_pressed))
            } else
                herVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video))

            if (conversation.hasStream && !hasHerStream) {
                herVideo?.setEnabled(true)
                herVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video))
            } else if (!conversation.hasStream) {
                herVideo?.setEnabled(false)
                herVideo?.setIcon(resources.getDrawable(R.drawable.ic_menu_video_disabled))
            }

            if (conversation.getStatus() != Status.none) {
                endChat?.setEnabled(true)
                endChat?.setIcon(resources.getDrawable(R.drawable.ic_menu_end_chat))
            } else {
                endChat?.setEnabled(false)
                endChat?.setIcon(resources.getDrawable(R.drawable.ic_menu_end_chat_disabled))
            }
        }
    }

    /**
     * Detaches and releases the manager's shared EGL surface, if there is one, before onDestroy
     * releases the renderers.
     */
    private fun clearEglBase() {
        chatManager.getEglBase()?.detachCurrent()
        chatManager.getEglBase()?.releaseSurface()
    }

    /**
     * Removing listeners first stops conversation changes from invalidating the menu of a finished
     * activity. The EGL base is touched only if the service ever connected.
     */
    override fun onDestroy() {
        conversation?.removeAllChangeListeners()
        if (this::chatManager.isInitialized) clearEglBase()
        smallVideoView.release()
        largeVideoView.release()
        unbindChatService()
        super.onDestroy()
    }

    /**
     * Toggles the remote stream and sets hasHerStream at once, without waiting for playback to
     * report back.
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
     * Decides by chatManager.hasOwnStream rather than the local flag, and sets hasOwnStream to
     * true as soon as the start is requested, including while a camera permission prompt is
     * pending.
     */
    private fun handleOwnStream() {
        if (chatManager.hasOwnStream) {
            stopOwnStream()
            hasOwnStream = false
        } else {
            checkPermissionsForStartOwnStream()
            hasOwnStream = true
        }
    }

    private fun checkPermissionsForStartOwnStream() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install time.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                // 1001 is the request code matched in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 1001)
            } else {
                startOwnStream()
            }
        } else startOwnStream()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1001) {
            // An empty result array, which a cancelled request produces, is treated like a denial.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startOwnStream()
            } else {
                NotificationsManager.showToast("Permission denied", this)
            }
        }
    }

    /**
     * Plays the peer's stream into whichever renderer currently holds the remote role.
     */
    private fun startHerStream() {
        if (isOwnVideoClicked) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            chatManager.playStream(userId, smallVideoView)
            smallVideoView.visibility = View.VISIBLE
        } else {
            chatManager.playStream(userId, largeVideoView)
            largeVideoView.visibility = View.VISIBLE
        }
    }

    /**
     * Publishes the camera into the renderer holding the local role, which is the large one when
     * isOwnVideoClicked is true.
     */
    private fun startOwnStream() {
        if (isOwnVideoClicked) {
            chatManager.publishStream(largeVideoView)
            largeVideoView.visibility = View.VISIBLE
        } else {
            chatManager.publishStream(smallVideoView)
            smallVideoView.visibility = View.VISIBLE
        }
    }

    private fun stopHerStream() {
        if (isOwnVideoClicked)
            smallVideoView.visibility = View.GONE
        else
            largeVideoView.visibility = View.GONE

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        chatManager.stopStream(userId)
    }

    /**
     * Hides the view and detaches it from the outgoing connection before the stream is
     * unpublished.
     */
    private fun stopOwnStream() {
        if (isOwnVideoClicked)
            largeVideoView.visibility = View.GONE
        else
            smallVideoView.visibility = View.GONE

        chatManager.detachViewFromStream(ownId, PeerConnectionType.outgoing)
        chatManager.unpublishStream()
    }

    /**
     * Ends the chat for userId, reports RESULT_OK to the caller and finishes, after which
     * onDestroy releases the views and unbinds.
     */
    private fun stopActiveChat() {
        chatManager.detachViewFromStream(ownId, PeerConnectionType.outgoing)
        chatManager.stopActiveChat(userId)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Returns early when hasOwnStream is false, since there is no local camera stream to switch.
     */
    private fun switchCamera() {
        if (!hasOwnStream)
            return

        chatManager.switchCamera()
    }

    override fun onBackPressed() {
        backToChatActivity()
    }

    /**
     * Handles both the Up button and back. It detaches the renderers from both directions for
     * userId but, unlike stopActiveChat, does not end the chat. The detach calls are guarded
     * because the service may not have connected yet.
     */
    private fun backToChatActivity() {
        if (this::chatManager.isInitialized) {
            chatManager.detachViewFromStream(userId, PeerConnectionType.outgoing)
            chatManager.detachViewFromStream(userId, PeerConnectionType.incoming)
        }
        conversation?.removeAllChangeListeners()
        unbindChatService()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
