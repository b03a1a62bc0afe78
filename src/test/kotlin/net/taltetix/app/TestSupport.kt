package net.taltetix.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until value() gives something (results of network calls are posted there).
 */
fun <T> awaitMain(timeoutMs: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        Thread.sleep(10)
    }
}

/** Whether the object is gone once the delayed work left on the main looper has run and the garbage collector too. */
fun released(reference: java.lang.ref.WeakReference<*>): Boolean {
    repeat(5) { if (reference.get() != null) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); System.gc(); Thread.sleep(50) } }
    return reference.get() == null
}
