/*
 * Sets up the Realm database and local storage at process start, then drives a bound chat service
 * and two background timers from activity lifecycle events. Each resumed activity's simple class
 * name is checked against a name list. Outside the list, the chat service is started and bound,
 * its connection is resumed or reconnected, and the stream and ping timers start. Inside the list,
 * the chat manager logs out and both timers stop. When the whole UI is hidden, the connection is
 * suspended, the timers stop, and chat status and notifications are cleared.
 */
package net.taltetix.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Timer
import java.util.TimerTask
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.services.ChatService

class DatingApp : Application() {

    /**
     * A new Timer is assigned on each start, because a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private lateinit var getAllStreamsTimer: Timer
    private lateinit var pingRequestTimer: Timer
    private lateinit var chatServiceConnection: ServiceConnection
    /**
     * These flags make start and stop do nothing when the timer is already in that state. They
     * also keep cancel from touching the lateinit timers before the first start.
     */
    private var pingRequestTimerIsRunning = false
    private var getAllStreamsTimerIsRunning = false
    /**
     * Simple class names whose resume logs the chat session out and keeps the timers off. Lookups
     * use contains, so a repeated name changes nothing.
     */
    private var blockedActivities: MutableList<String> = mutableListOf()
    var chatService: ChatService? = null

    /**
     * Non-null only between an activity's resume and its pause, and only the lifecycle callbacks
     * can change it.
     */
    var activeActivity: Activity? = null
        private set(value) {
            field = value
        }

    // region App Life Cycle
    override fun onCreate() {
        super.onCreate()
        // The default Realm configuration is set before any callback registered below can run.
        initDB()
        DataStorage.init(applicationContext)
        setupActivityListener()
        setupComponentCallbacks()
        initBlockedActivitiesList()
    }
    // endregion

    private fun initBlockedActivitiesList() {
        this.blockedActivities.add("AuthActivity")
        this.blockedActivities.add("InfoRegisterActivity")
        this.blockedActivities.add("LaunchActivity")
        this.blockedActivities.add("InfoRegisterActivity")
    }

    private fun initDB() {
        Realm.init(this)

        // With deleteRealmIfMigrationNeeded, a stored file whose schema differs from version 2 is
        // deleted rather than migrated, and its local data is lost.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name("dating.and.realm")
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(2)
                .build()
        )
    }

    // region Chat Service
    private fun setupChatServiceConnection() {
        // A binding made before (not yet reported back, or to a service that died) is let go.
        if (this::chatServiceConnection.isInitialized) this.unbindService(this.chatServiceConnection)
        // onServiceDisconnected does nothing, so chatService keeps its last value after a
        // disconnect.
        this.chatServiceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {}

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as ChatService.ChatBinder
                this@DatingApp.chatService = binder.service
            }
        }
        // Binding runs after the field holds the new connection, so the result arrives on that
        // object.
        this.bindChatService()
    }

    private fun bindChatService() {
        val intent = Intent(this, ChatService::class.java)
        // BIND_AUTO_CREATE lets the bind create the service if it is not running.
        this.bindService(intent, this.chatServiceConnection, BIND_AUTO_CREATE)
    }

    private fun startChatService() {
        // The service is started as well as bound, so its lifetime does not depend on this binding
        // alone.
        this.startService(Intent(applicationContext, ChatService::class.java))
    }
    // endregion

    // region App Tasks
    private fun stopGetAllStreamsTimer() {
        if (getAllStreamsTimerIsRunning) {
            this.getAllStreamsTimer.cancel()
            // Toggling right after cancel always leaves the flag false; the other start and stop
            // methods use the same pattern.
            this.getAllStreamsTimerIsRunning = !this.getAllStreamsTimerIsRunning
        }
    }

    private fun stopPingRequestTimer() {
        if (pingRequestTimerIsRunning) {
            this.pingRequestTimer.cancel()
            this.pingRequestTimerIsRunning = !this.pingRequestTimerIsRunning
        }
    }

    private fun startGetAllStreamsTimer() {
        if (!this.getAllStreamsTimerIsRunning) {
            this.getAllStreamsOnSchedule()
            this.getAllStreamsTimerIsRunning = !this.getAllStreamsTimerIsRunning
        }
    }

    private fun startPingRequestTimer() {
        if (!this.pingRequestTimerIsRunning) {
            this.sendPingRequestOnSchedule()
            this.pingRequestTimerIsRunning = !this.pingRequestTimerIsRunning
        }
    }

    private fun startChatServiceIfNeeded() {
        // On the first resume chatService is null, so both steps run. They keep running on each
        // resume until onServiceConnected assigns the service.
        if (!isMyServiceRunning(ChatService::class.java) || this.chatService == null) {
            this.startChatService()
            this.setupChatServiceConnection()
        }
    }

    /**
     * Acts only with a bound service and a name outside the list. A disconnected manager resumes
     * if paused and connects otherwise; noCoverage with a paused connection unpauses; every other
     * state is left alone.
     */
    private fun resumeConnectionIfNeeded(nameOfActiveActivity: String) {
        val chatManager = this.chatService?.chatManager
        val status = chatManager?.getState()
        // status and chatManager are both null whenever chatService is null, so the !! below only
        // runs with a bound service.
        if (chatService != null && !this.blockedActivities.contains(nameOfActiveActivity)) {
            if (status === ChatManager.ConnectionState.disconnected) {
                if (chatManager!!.connectionIsPaused) {
                    chatManager.resume()
                } else {
                    chatManager.connect()
                }
            } else if (status === ChatManager.ConnectionState.noCoverage && chatManager!!.connectionIsPaused) {
                chatManager.unpause()
            }
        }
    }

    private fun logoutIfNeeded(nameOfActiveActivity: String) {
        val chatManager = this.chatService?.chatManager
        // chatManager may be null here; in that case only the timers stop.
        if (this.blockedActivities.contains(nameOfActiveActivity)) {
            chatManager?.logout()
            this.stopPingRequestTimer()
            this.stopGetAllStreamsTimer()
        }
    }

    private fun startTimerIfNeeded(nameOfActiveActivity: String) {
        if (!this.blockedActivities.contains(nameOfActiveActivity)) {
            this.startPingRequestTimer()
            this.startGetAllStreamsTimer()
        }
    }

    private fun setupActivityListener() {
        this.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityPaused(activity: Activity) {
                activeActivity = null
            }

            override fun onActivityResumed(activity: Activity) {
                activeActivity = activity
                // The unqualified name is what blockedActivities is matched against.
                val nameOfActiveActivity = activeActivity!!::class.java.simpleName
                // Binding is asynchronous, so on the first resume resumeConnectionIfNeeded still
                // sees a null chatService. For a listed name only logoutIfNeeded acts; for any
                // other name the resume and timer steps act.
                startChatServiceIfNeeded()
                resumeConnectionIfNeeded(nameOfActiveActivity)
                startTimerIfNeeded(nameOfActiveActivity)
                logoutIfNeeded(nameOfActiveActivity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun setupComponentCallbacks() {
        this.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI leaves the screen,
                // triggers this cleanup; every other level is ignored.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    if (chatService != null) {
                        chatService!!.chatManager.suspend()
                    }
                    stopPingRequestTimer()
                    stopGetAllStreamsTimer()
                    DataManager.getInstance().clearConversationsStatus()
                    NotificationsManager.cancelChatNotifications()
                }
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}

            override fun onLowMemory() {}
        })
    }

    // endregion

    // region Tools
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE requests every running service, matched by fully qualified class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun getAllStreamsOnSchedule() {
        this.getAllStreamsTimer = Timer()

        // The first run happens at once (delay 0), then every 15000 ms, i.e. every 15 seconds.
        getAllStreamsTimer.schedule(object : TimerTask() {
            override fun run() {
                if (chatService == null) return
                // Runs on the Timer's own thread. chatService is read again here after the null
                // check above.
                chatService!!.chatManager.getAllStreams()
            }
        }, 0, 15000)
    }

    private fun sendPingRequestOnSchedule() {
        this.pingRequestTimer = Timer()

        // The first ping goes out at once, then every 120000 ms, i.e. every 2 minutes.
        pingRequestTimer.schedule(object : TimerTask() {
            override fun run() {
                // Skip the ping while no activity is visible to the user
                if (activeActivity == null) return
                // Both callbacks are empty, so success and failure lead to the same outcome.
                ServerAPI.shared.ping(object: APICallback<Any> {
                    override fun onSuccess(data: Any?) {
                    }

                    override fun onFailure(code: Int, message: String?) {
                    }
                })
            }
        }, 0, 120000)
    }
    // endregion
}
