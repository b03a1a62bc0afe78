package net.taltetix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README): starts the stand-in server, opens the app as Android would from the
 * launcher, runs it for start.seconds (default 60) and saves a PNG of each screen shown to
 * target/screens/. Run with: mvn -q test -Dtest=AppStart -Drobolectric.graphicsMode=NATIVE
 * [-Dstart.seconds=N] [-Dtaltetix.port=P]. Robolectric's native graphics, which draw the pictures,
 * exist for x86_64 Linux only: on an Arm machine leave that setting out (the PNGs stay blank).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test fun start() {
        val host = Host()
        println("Stand-in server on http://127.0.0.1:${Host.port}")
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var shown: Activity? = null
        var count = 0
        host.launch()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds")?.toLong() ?: 60)
        do {
            val top = host.pump().top
            if (top != null && top !== shown) {
                shown = top
                Thread.sleep(500) // lets the first requests answer before the picture
                host.pump()
                val view = top.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(screens, "%02d-%s.png".format(++count, top.javaClass.simpleName))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen shown: ${top.javaClass.simpleName} -> $file")
            }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        host.shutdown()
    }
}
