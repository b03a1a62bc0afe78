/*
 * Handles push messaging: incoming messages become heads-up notifications, and the messaging token
 * is kept in DataStorage. onMessageReceived shows a notification only when the data payload has a
 * parsable uid and a known type and the notification part has both a title and a body; any other
 * message is dropped without logging. getNotificationToken fetches the current token
 * asynchronously, while onNewToken stores tokens that arrive on refresh, each through its own
 * DataStorage method.
 */
package net.taltetix.app.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.ServerAPI

class FirebaseService : FirebaseMessagingService(){

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A non-numeric uid and an unknown type are read as missing.
        val userId = remoteMessage.data["uid"]?.toIntOrNull()
        // The type must match an enum constant's name exactly, case included.
        val type = ServerAPI.NotificationType.values().firstOrNull { it.name == remoteMessage.data["type"] }
        val title = remoteMessage.notification?.title
        val message = remoteMessage.notification?.body

        if (userId != null && type != null && message != null && title != null){
            NotificationsManager.showHeadsUpNotificationFromFirebase(
                applicationContext,
                userId,
                type,
                message,
                title)
        }
    }

    /**
     * Returns at once; the token is stored later, in the listener, and nothing is stored when the
     * task fails or the result is null.
     */
    fun getNotificationToken(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result

            Log.d(TAG, "Current token received")
            if (token != null) {
                DataStorage.putFirebaseToken(token)
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")

        DataStorage.putRefreshedFirebaseToken(token)
    }


    companion object{
        private const val TAG = "FirebaseService"
    }
}
