package net.taltetix.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import java.net.ServerSocket
import net.taltetix.app.activities.LaunchActivity
import net.taltetix.app.activities.MainActivity
import net.taltetix.app.activities.SweetOrHotActivity
import net.taltetix.app.services.ChatService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * The host's part of running the app, as Android does it, for the tests and the start command: the
 * stand-in server on this machine (the "taltetix.server" setting points the app at it), the
 * ChatService binding, and a small activity stack that starts what the app starts, finishes what
 * it finishes and hands results back.
 */
class Host {
    val app: DatingApp = RuntimeEnvironment.getApplication() as DatingApp
    val server = StubServer().apply { start(Host.port) }
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, Int>>()

    init {
        // A device has an id; the sign-in requests send it.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A new process: FileProvider's static cache of roots would point into an earlier test's dirs.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // The content providers the manifest declares (Facebook's and Firebase's set up their SDKs).
        app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(android.content.ContentProvider::class.java)).create(it)
        }
        // Picasso and AppRate keep one instance per process, with its context (and Picasso its
        // dispatcher thread, which ends with the test that started it): each test's app gets its own.
        for (type in listOf(com.squareup.picasso.Picasso::class.java, hotchemi.android.rate.AppRate::class.java))
            type.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // A new process: no ChatManager yet (Robolectric keeps statics from test to test).
        net.taltetix.app.core.webrtc.ChatManager::class.java.getDeclaredField("chatManager").apply { isAccessible = true }.set(null, null)
        // The device plays the app's sounds (Robolectric's player needs to be told what a source holds).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0) }
        val service = Robolectric.buildService(ChatService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChatService::class.java), service.onBind(Intent(app, ChatService::class.java)))
    }

    val top: Activity? get() = stack.lastOrNull()?.first?.get()

    /** Opens the app from the launcher intent. */
    fun launch(): Host {
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity::class.java), -1)
        return pump()
    }

    /** A returning user: a session the service gave at sign-in, stored as the app stores it. */
    fun signedIn(email: String = "john@example.com"): Host {
        val session = synchronized(server.state) { server.state.newSession(server.state.accounts.first { it.email == email }) }
        net.taltetix.app.core.DataStorage.putToken(session["token"] as String)
        net.taltetix.app.core.DataStorage.putTokenExpires(session["expires"] as Long)
        return this
    }

    /** A returning user's main screen: the app opens on the card stack, whose close button leads there. */
    fun main(email: String = "john@example.com"): MainActivity {
        signedIn(email).launch().until { top is SweetOrHotActivity }.top!!.findViewById<android.view.View>(R.id.close_image_view).performClick()
        return until { top is MainActivity }.top(MainActivity::class.java)
    }

    /** Runs the main looper, then follows the activities the app started or finished, until settled. */
    fun pump(): Host {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            // Robolectric lists each start twice (with and without its request code): take both.
            val started = top?.let { shadowOf(it).nextStartedActivityForResult }?.also { shadowOf(app).nextStartedActivity }
                ?: shadowOf(app).nextStartedActivity?.let { org.robolectric.shadows.ShadowActivity.IntentForResult(it, -1) }
            if (started != null) { open(started.intent, started.requestCode); changed = true }
            val finished = stack.indexOfLast { it.first.get().isFinishing }
            if (finished >= 0) { close(finished); changed = true }
        } while (changed)
        return this
    }

    /** Waits for the network and the socket while running the looper, until the condition holds. */
    fun until(timeoutMs: Long = 10_000, condition: Host.() -> Boolean): Host {
        awaitMain(timeoutMs) { pump().condition().takeIf { it } }
        return this
    }

    /** As until, while the app's clock moves on: delayed work runs, such as Picasso handing over the images it loaded. */
    fun over(condition: Host.() -> Boolean): Host = until {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        condition()
    }

    /** How many requests of this JSON method the stand-in service has had. */
    fun calls(method: String) = synchronized(server.state) { server.state.calls[method] ?: 0 }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> top(type: Class<T>): T = top.also { check(type.isInstance(it)) { "on top: $it" } } as T

    /** Starts meant for another app (camera, gallery), with their caller: the test answers them. */
    val outside = mutableListOf<Pair<Activity, Intent>>()

    /** Another app's answer to the oldest start in [outside], as its caller receives it. */
    fun answer(resultCode: Int, data: Intent? = null): Host {
        val (caller, intent) = outside.removeAt(0)
        shadowOf(caller).receiveResult(intent, resultCode, data)
        return pump()
    }

    private fun open(intent: Intent, requestCode: Int) {
        if (intent.component == null) { outside.add(top!! to intent); return }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        val existing = stack.indexOfFirst { it.first.get().javaClass == type }
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && existing >= 0) {
            while (stack.size > existing + 1) close(stack.size - 1)
            stack[existing].first.newIntent(intent)
            return
        }
        top?.let { stack.last().first.pause() }
        val below = stack.lastOrNull()?.first
        stack.add(Robolectric.buildActivity(type, intent).setup() to requestCode)
        below?.stop()
        markRoot()
    }

    /** Only the activity at the bottom of the stack is its task's root. */
    private fun markRoot() = stack.forEachIndexed { i, entry -> shadowOf(entry.first.get()).setIsTaskRoot(i == 0) }

    private fun close(index: Int) {
        val (controller, requestCode) = stack.removeAt(index)
        val activity = controller.get()
        val caller = stack.getOrNull(index - 1)?.first
        if (index == stack.size) {
            controller.pause()
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.get()).callOnActivityResult(requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
            caller?.restart()?.resume()
        }
        controller.stop().destroy()
        markRoot()
    }

    /** The user turns the device: the top screen is made anew from its saved state, as Android does; other apps answer the new one. */
    fun rotate(): Host {
        val old = top
        stack.last().first.recreate()
        outside.replaceAll { if (it.first === old) top!! to it.second else it }
        markRoot()
        return pump()
    }

    /** The user leaves the app (home button): the top screen pauses and stops and the UI is hidden. */
    fun leave(): Host {
        stack.last().first.pause().stop()
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        return pump()
    }

    /** The user comes back to the app left with leave(). */
    fun comeBack(): Host {
        stack.last().first.restart().resume()
        return pump()
    }

    fun shutdown() {
        while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).first.pause().stop().destroy()
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        server.shutdown()
    }

    companion object {
        /**
         * One port per test run, so that the app's address setting stays right for every test. It is
         * kept as a system property: each Robolectric sandbox (one per test configuration) loads Host anew.
         */
        val port: Int = (System.getProperty("taltetix.port")?.toInt() ?: ServerSocket(0).use { it.localPort }).also {
            System.setProperty("taltetix.port", "$it")
            System.setProperty("taltetix.server", "http://127.0.0.1:$it")
        }
    }
}
