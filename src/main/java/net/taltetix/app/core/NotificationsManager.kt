/*
 * Keeps a priority-sorted queue of in-app chat notifications and shows them one at a time as
 * heads-up system notifications, plus one-off helpers for push letters, alert windows, toasts and
 * popups. addNotification feeds the queue, and processNextNotification either shows an urgent head
 * entry at once or waits a random delay. showHeadsUpNotification builds the notification, lets
 * Picasso post it with the sender's photo, and after six seconds cancels it and calls
 * processNextNotification again, so each shown entry pulls the next. currentHeadsUpNotification is
 * the shared lock that keeps a second heads-up from starting while one is showing. All timers run
 * on the main-looper handler, which initNotificationsManager must create before any queued
 * notification is added.
 */
package net.taltetix.app.core

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import net.taltetix.app.R
import net.taltetix.app.activities.AuthActivity
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.activities.PurchaseCoinsActivity
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.Notification
import net.taltetix.app.models.NotificationsType
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.ResponseCode
import net.taltetix.app.utils.AlertWindow
import net.taltetix.app.utils.AlertWindowType
import net.taltetix.app.utils.EmojiParser

object NotificationsManager {
    /**
     * Notifications whose userId equals this value are dropped by addNotification; the default -1
     * lets every user through until it is set.
     */
    var currentUser: Int = -1
    /**
     * Waiting entries in ascending priority order; the shown one is removed from here before
     * display.
     */
    private var notifications: MutableList<Notification> = mutableListOf()
    /**
     * Non-null from the moment a heads-up is requested until its dismissal runs; while set, no
     * other heads-up starts.
     */
    private var currentHeadsUpNotification: HeadsUpNotification? = null
    private var notificationManager: NotificationManager? = null
    /**
     * lateinit, so scheduleTimer and the Picasso callbacks throw if they run before
     * initNotificationsManager has been called.
     */
    private lateinit var handler: Handler
    fun initNotificationsManager() {
        handler = Handler(Looper.getMainLooper())
    }

    fun addNotification(notification: Notification, context: Context) {
        // Skips anything from the user this app instance is currently set to.
        if (notification.userId == currentUser) return
        // Idle means both an empty queue and nothing on screen; only then is the entry added
        // directly and handled right away.
        if (isQueueEmpty()) {
            notifications.add(notification)
            processNextNotification(context)
        } else {
            // A live entry from the user whose live heads-up is on screen just replaces that text
            // and restarts its six-second timer instead of queuing.
            if (isCurrentCanBeUpdated(notification)) {
                updateNotification(notification.text, context)
            } else {
                queueNotification(notification)
                processNextNotification(context)
            }
        }
    }

    private fun queueNotification(notification: Notification) {
        // A live one from a user who already has a queued entry replaces that entry in place, so
        // each user keeps at most one live entry waiting; any other notification is added.
        if (notification.type == NotificationsType.live) {
            val position = findPreviousMessage(notification.userId)
            if (position != null)
                notifications[position] = notification
            else
                notifications.add(notification)
        } else notifications.add(notification)

        if (notifications.size > 1)
            // sortBy is stable, so entries with equal priority keep their arrival order, and lower
            // priority values move to the front.
            notifications.sortBy { it.priority }
    }

    /**
     * Returns the index of the first queued live entry from this user, or null if there is none.
     */
    private fun findPreviousMessage(uid: Int): Int? {
        notifications.forEachIndexed { index, notification ->
            if (notification.type == NotificationsType.live && notification.userId == uid) return index
        }
        return null
    }

    /**
     * Drops every queued live entry from this user and takes that user's heads-up off the screen
     * if it is the current one.
     */
    fun stopAndRemoveNotifications(uid: Int) {
        notifications.filter {
            it.userId == uid && it.type == NotificationsType.live
        }.also {
            notifications.removeAll(it)
        }
        currentHeadsUpNotification?.let {
            if (it.notificationInfo.userId == uid) notificationManager?.cancel(NOTIFICATION_TAG, NOTIFICATION_ID)
        }
    }

    private fun updateNotification(text: String, context: Context) {
        currentHeadsUpNotification?.let {
            it.setText(text)
            // Clears every runnable on the shared handler, which includes the old dismissal and
            // any pending scheduleTimer waits, so only the new dismissal below remains.
            if (::handler.isInitialized) handler.removeCallbacksAndMessages(null)
            // Posting again under the same tag and ID replaces the shown notification, which is
            // how the text set above reaches the screen.
            notificationManager?.notify(NOTIFICATION_TAG, NOTIFICATION_ID, it.notification)
            handler.postDelayed({
                notificationManager?.cancel(NOTIFICATION_TAG, NOTIFICATION_ID)
                currentHeadsUpNotification = null
                processNextNotification(context)
            }, 6000L)
        }
    }

    private fun isCurrentCanBeUpdated(notification: Notification): Boolean {
        currentHeadsUpNotification?.let {
            if (it.notificationInfo.type == NotificationsType.live &&
                it.notificationInfo.userId == notification.userId
            ) return true
        }
        return false
    }

    fun processNextNotification(context: Context) {
        // Nothing to do on an empty queue.
        if (notifications.size < 1) return

        val next = notifications.first()

        // An urgent head entry is shown at once only when the screen is free; any other case waits
        // on a random timer instead.
        if (next.isUrgent && currentHeadsUpNotification == null) {
            notifications.removeAt(0)
            showHeadsUpNotification(context, next)
        } else {
            scheduleTimer(context)
        }
    }

    private fun scheduleTimer(context: Context) {
        // Picks a delay of 5000 to 25000 ms inclusive, e.g. 12000 shows the head of the queue
        // twelve seconds later.
        val timeInterval = (5000..25000).shuffled().first().toLong()
        handler.postDelayed({
            // State is checked again when the timer fires because entries may have been added,
            // sorted or shown in the meantime; the head is taken whatever its urgency.
            if (notifications.size > 0 && currentHeadsUpNotification == null) {
                val next = notifications.first()
                notifications.removeAt(0)
                showHeadsUpNotification(context, next)
            }
        }, timeInterval)
    }

    fun showHeadsUpNotification(context: Context, notification: Notification) {
        // Enforces the one-at-a-time rule even for direct callers.
        if (currentHeadsUpNotification != null) return

        val customPopupLayout = RemoteViews(context.packageName, R.layout.popup_notification)
        val newHeadsUpNotification = createHeadsUpNotification(context, notification, customPopupLayout)
        newHeadsUpNotification.setText(notification.text)

        // Picasso posts the notification itself under NOTIFICATION_TAG/NOTIFICATION_ID once the
        // image (or, when her photo fails to load, the placeholder) is in the RemoteViews, and the
        // 6-second dismissal starts from either callback.
        Picasso.get().load(PhotoType.womanSmall.url(notification.image))
            .transform(RoundedCornersTransformation(25, 1))
            .error(R.drawable.ic_lady_placeholder)
            .into(customPopupLayout, R.id.photoImageView, NOTIFICATION_ID, newHeadsUpNotification.notification,
                NOTIFICATION_TAG, object : Callback {
                    // The dismissal is what drives the queue: after six seconds the slot is freed
                    // and the next entry is processed.
                    override fun onSuccess() {
                        handler.postDelayed({
                            notificationManager?.cancel(NOTIFICATION_TAG, NOTIFICATION_ID)
                            currentHeadsUpNotification = null
                            processNextNotification(context)
                        }, 6000L)
                    }

                    override fun onError(e: Exception?) {
                        // A failed photo load is handled like a success, so the queue keeps moving
                        // with the placeholder image.
                        onSuccess()
                    }
                })

        // Set right after the load is requested, so entries that arrive while the photo loads
        // already see this one as current and may update it.
        currentHeadsUpNotification = newHeadsUpNotification
    }

    private fun createHeadsUpNotification(
        context: Context,
        notification: Notification,
        customPopupLayout: RemoteViews
    ): HeadsUpNotification {
        // Tapping the heads-up opens ChatActivity with the sender's id under the "userId" extra.
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("userId", notification.userId)
        // Request code 1 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent with that
        // code, so the extras always belong to the latest heads-up.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // The shared manager is first assigned here, so cancel calls made before any heads-up was
        // built do nothing through the safe calls.
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a channel is required; creating one with an existing ID does not add a
        // second channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                HEADS_UP_NOTIFICATION_CHANNEL_ID,
                HEADS_UP_NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager?.createNotificationChannel(channel)
            NotificationCompat.Builder(context.applicationContext, HEADS_UP_NOTIFICATION_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(context.applicationContext)
        }

        // The same RemoteViews serves as collapsed, expanded and heads-up content, and
        // PRIORITY_MAX with DEFAULT_ALL asks older versions to show it as a heads-up with sound
        // and vibration.
        builder.setSmallIcon(R.drawable.ic_golden_heart)
            .setColor(Color.argb(255, 250, 59, 108))
            .setCustomContentView(customPopupLayout)
            .setCustomBigContentView(customPopupLayout)
            .setCustomHeadsUpContentView(customPopupLayout)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        return HeadsUpNotification(builder.build(), notification)
    }

    private fun isQueueEmpty(): Boolean {
        // True only with an empty queue and no heads-up on screen.
        return notifications.size == 0 && currentHeadsUpNotification == null
    }

    /**
     * Resets everything: the current slot, the shown notification, every pending dismissal and
     * timer, and the queue.
     */
    fun cancelChatNotifications() {
        currentHeadsUpNotification = null
        notificationManager?.cancel(NOTIFICATION_TAG, NOTIFICATION_ID)
        if (::handler.isInitialized) handler.removeCallbacksAndMessages(null)
        notifications.clear()
    }

    /**
     * Pairs the built system notification with the model it came from, so the manager can compare
     * type and userId of the shown entry.
     */
    class HeadsUpNotification(val notification: android.app.Notification, val notificationInfo: Notification) {
        fun setText(text: String) {
            // Emoji keys in the text are turned into Unicode characters before display.
            val emojiStringText = EmojiParser.replaceKeyWithUnicode(text)
            // The text is written to the heads-up, expanded and collapsed views, so every form
            // shows the same message once the notification is posted again.
            notification.headsUpContentView.setTextViewText(R.id.messageEditText, emojiStringText)
            notification.bigContentView.setTextViewText(R.id.messageEditText, emojiStringText)
            notification.contentView.setTextViewText(R.id.messageEditText, emojiStringText)
        }
    }

    fun showHeadsUpNotificationFromFirebase(context: Context, uid: Int, type: ServerAPI.NotificationType, message: String, title: String) {
        // Only letter pushes produce a notification; every other type is ignored.
        if (type != ServerAPI.NotificationType.letter) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID,
                DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
            NotificationCompat.Builder(context, DEFAULT_NOTIFICATION_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(context)
        }

        val intent = Intent(context, InboxActivity::class.java)
        intent.putExtra("id", uid)
        // The uid is used as the request code, so PendingIntents for different senders do not
        // cancel each other, while a new letter from the same sender replaces the old one.
        val pendingIntent = PendingIntent.getActivity(
            context, uid, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        val notification = builder
            .setSmallIcon(R.drawable.ic_golden_heart)
            .setColor(Color.argb(255, 250, 59, 108))
            .setContentText(message)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Tag plus uid identifies the entry, so each sender has one tray slot that later letters
        // overwrite; uid 0 does not clash with the heads-up, because the tags differ.
        notificationManager.notify(PUSH_NOTIFICATION_TAG, uid, notification)
    }

    fun showReconnectWindow(chatManager: ChatManager, context: Context) {
        val conversationWindow = AlertWindow(context, AlertWindowType.typeTwoButtons)
        conversationWindow.promptTitle.text = context.resources.getString(R.string.error)
        conversationWindow.promptDescription.text = ServiceMessage.RECONNECT_ERROR.message
        // Reconnect asks the chat manager to connect again and then closes the window; cancel only
        // closes it.
        conversationWindow.reconnectButton.setOnClickListener {
            chatManager.connect()
            conversationWindow.dismissAlert()
        }
        conversationWindow.cancelButton.setOnClickListener { conversationWindow.dismissAlert() }
        conversationWindow.showAlert()
    }

    fun showErrorWindow(message: ServiceMessage, context: Context) {
        val conversationTimeOutWindow = AlertWindow(context)
        conversationTimeOutWindow.promptTitle.text = context.resources.getString(R.string.error)
        conversationTimeOutWindow.promptDescription.text = message.message
        conversationTimeOutWindow.showAlert()
        // The error window closes itself after three seconds.
        Handler(Looper.getMainLooper()).postDelayed({
            conversationTimeOutWindow.dismissAlert()
        }, 3000)
    }

    fun showNoCoinsWindow(message: ServiceMessage, context: Context) {
        // A local handler, so removing its callbacks on purchase clears only this window's
        // auto-dismiss and leaves the queue timers alone.
        val handler = Handler(Looper.getMainLooper())
        val enoughCoinsWindow = AlertWindow(context, AlertWindowType.typeOneButton)
        enoughCoinsWindow.promptTitle.text = context.resources.getString(R.string.error)
        enoughCoinsWindow.promptDescription.text = message.message
        enoughCoinsWindow.purchaseCoinsButton.setOnClickListener {
            handler.removeCallbacksAndMessages(null)
            enoughCoinsWindow.dismissAlert()
            val intent = Intent(context, PurchaseCoinsActivity::class.java)
            context.startActivity(intent)
        }
        enoughCoinsWindow.showAlert()
        handler.postDelayed({ enoughCoinsWindow.dismissAlert() }, 3000)
    }

    fun showNotificationInAlertWindow(code: Int?, context: Context) {
        // Codes other than these three, and null, show nothing.
        when (code) {
            ResponseCode.outdatedVersion.code -> {
                // The outdated-version window is shown with whatever content AlertWindow sets up
                // itself.
                val alertWindow = AlertWindow(context)
                alertWindow.showAlert()
            }
            ResponseCode.invalidToken.code -> showSessionExpiredErrorNotification(context)

            ResponseCode.insufficientFunds.code -> showInsufficientFundsErrorNotification(context)
        }
    }

    private fun showSessionExpiredErrorNotification(context: Context) {
        val errorWindow = AlertWindow(context)
        errorWindow.promptTitle.text = context.resources.getString(R.string.error)
        errorWindow.promptDescription.text = context.resources.getString(R.string.session_hsa_expired)
        errorWindow.showAlert()
        // Three seconds after the message appears, the login screen is started.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(context, AuthActivity::class.java)
            context.startActivity(intent)
        }, 3000)
    }

    fun showInsufficientFundsErrorNotification(context: Context?) {
        // A null context shows nothing.
        context ?: return
        val handler = Handler(Looper.getMainLooper())
        val enoughCoinsWindow = AlertWindow(context, AlertWindowType.typeOneButton)
        enoughCoinsWindow.promptTitle.text = context.resources.getString(R.string.error)
        enoughCoinsWindow.promptDescription.text = context.resources.getString(R.string.insufficient_funds)
        enoughCoinsWindow.purchaseCoinsButton.setOnClickListener {
            handler.removeCallbacksAndMessages(null)
            enoughCoinsWindow.dismissAlert()
            val intent = Intent(context, PurchaseCoinsActivity::class.java)
            context.startActivity(intent)
        }
        enoughCoinsWindow.showAlert()
        handler.postDelayed({ enoughCoinsWindow.dismissAlert() }, 3000)
    }

    fun showErrorNotification(code: Int?, message: String?, activity: Activity) {
        // Null and unlisted codes fall through to showToast.
        when (code) {
            ResponseCode.outdatedVersion.code -> {
                val alertWindow = AlertWindow(activity)
                alertWindow.showAlert()
            }
            ResponseCode.invalidToken.code -> showSessionExpiredErrorNotification(activity)

            ResponseCode.insufficientFunds.code -> showInsufficientFundsErrorNotification(activity)

            else -> showToast(code, message, activity)
        }
    }

    fun showToast(code: Int?, message: String?, activity: Activity) {
        // Known codes show the code, a line break and a fixed label; customError shows the
        // server's message after the code instead.
        when (code) {
            ResponseCode.invalidRequest.code -> showToast("$code\nInvalid Request", activity)
            ResponseCode.internalServerError.code -> showToast("$code\nServer Error", activity)
            ResponseCode.customError.code -> showToast("$code\n$message", activity)
            ResponseCode.networkError.code -> showToast("$code\nNetwork Error", activity)
            ResponseCode.parsingError.code -> showToast("$code\nParsing Error", activity)
            ResponseCode.internalError.code -> showToast("$code\nInternal Error", activity)
            else -> showToast(message, activity)
        }
    }

    private fun setupToastView(activity: Activity, message: String?, isLongToast: Boolean): Toast {
        val inflater = activity.layoutInflater
        // Inflated without a parent, so the layout has no parent layout params when used as the
        // toast view.
        val layout: View = inflater.inflate(R.layout.custom_toast, null)

        val text = layout.findViewById<TextView>(R.id.text)
        text.text = message
        val toast = Toast(activity)
        if (isLongToast) {
            toast.duration = Toast.LENGTH_LONG
        } else {
            toast.duration = Toast.LENGTH_SHORT
        }
        toast.view = layout
        return toast
    }

    fun showToast(message: String?, activity: Activity?, isLongToast: Boolean = false) {
        // A null activity shows nothing.
        activity ?: return
        val toast = setupToastView(activity, message, isLongToast)
        toast.show()
    }

    fun createPopupNotification(context: Activity, text: String, image: Int, onClickListener: View.OnClickListener?) {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Popup width is the screen width in pixels minus 10, e.g. 1070 on a 1080-pixel display.
        val width: Int = displayMetrics.widthPixels - 10
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = layoutInflater.inflate(R.layout.popup_notification, null)
        // The last argument makes the popup non-focusable, so the activity keeps focus while it is
        // shown.
        val popupWindow = PopupWindow(
            view,
            width,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 5.0f
        }
        view.setOnClickListener(onClickListener)
        val messageEditText = view.findViewById<TextView>(R.id.messageEditText)
        messageEditText.text = text
        // fit with centerCrop scales the photo to the ImageView's measured size; the placeholder
        // shows until the load finishes.
        Picasso.get().load(PhotoType.womanSmall.url(image))
            .placeholder(R.drawable.ic_lady_placeholder)
            .fit()
            .centerCrop()
            .into(view.findViewById<ImageView>(R.id.photoImageView))

        val parentView: View = context.window.decorView
        // Anchored to the top of the activity's decor view and closed after five seconds.
        popupWindow.showAtLocation(parentView, Gravity.TOP, 0, 0)

        Handler(Looper.getMainLooper()).postDelayed({
            popupWindow.dismiss()
        }, 5000)
    }

    /**
     * Together with NOTIFICATION_ID this identifies the single heads-up slot that notify and
     * cancel work on.
     */
    const val NOTIFICATION_TAG = "heads-up"
    const val PUSH_NOTIFICATION_TAG = "push-notification"
    const val NOTIFICATION_ID = 0
    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default_notification_channel_id"
    const val DEFAULT_NOTIFICATION_CHANNEL_NAME = "default_notification_channel"
    const val HEADS_UP_NOTIFICATION_CHANNEL_ID = "default_heads-up_notification_channel_id"
    const val HEADS_UP_NOTIFICATION_CHANNEL_NAME = "default_heads-up_notification_channel"
}
