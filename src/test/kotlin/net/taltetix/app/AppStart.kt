package net.taltetix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in server, opens the app as Android would from the
 * launcher, runs it for start.seconds (default 60) and saves a PNG of each screen shown to
 * target/screens/. Run with: mvn -q test -Dtest=AppStart [-Dstart.seconds=N] [-Dtaltetix.port=P]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test fun start() {
        val host = Host()
        println("Stand-in server on http://127.0.0.1:${Host.port}")
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds")?.toLong() ?: 60)
        var shown: Activity? = null
        var count = 0
        host.launch()
        while (System.currentTimeMillis() < end) {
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
        }
        host.shutdown()
    }
}
