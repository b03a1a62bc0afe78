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
