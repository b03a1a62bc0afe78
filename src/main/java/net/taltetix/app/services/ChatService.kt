/*
 * Bound service that owns the chat session: on creation it makes an EGL context, gets the
 * ChatManager from ChatManager.getInstance with it, and registers itself as the history's
 * notification delegate, so each new message is passed to NotificationsManager. Clients bind to
 * get a ChatBinder whose service property returns this instance, and through it they reach
 * chatManager.
 */
package net.taltetix.app.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import net.taltetix.app.core.NotificationDelegate
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.models.Notification
import org.webrtc.EglBase

class ChatService : Service(),
    NotificationDelegate {

    var chatBinder: ChatBinder? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var rootEglBase: EglBase

    lateinit var chatManager: ChatManager

    override fun onCreate() {
        super.onCreate()
        rootEglBase = EglBase.create()
        chatManager = ChatManager.getInstance(baseContext, rootEglBase)
        chatManager.history.notificationDelegate = this
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    inner class ChatBinder : Binder() {
        val service: ChatService
            get() = this@ChatService
    }

    override fun onNewMessage(notification: Notification) {
        NotificationsManager.addNotification(notification, applicationContext)
    }

    /**
     * Returning false means no onRebind call is made when a client binds again after all clients
     * have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return false
    }

    /**
     * One binder is made on the first bind and handed to every later client.
     */
    override fun onBind(intent: Intent): IBinder? {
        if (chatBinder == null) {
            chatBinder = ChatBinder()
        }
        return chatBinder
    }
}
