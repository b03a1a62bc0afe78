package net.taltetix.app.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.io.File
import net.taltetix.app.Host
import net.taltetix.app.R

/** What a user of the letters, contact and coin screens looks at and taps. */
object LetterScreens {
    /** Every view under v, depth first. */
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())

    /** The texts shown in the window, in order. */
    fun texts(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The first view shown with this id (list rows included), once there is one. */
    fun shown(host: Host, a: Activity, id: Int): View {
        var view: View? = null
        host.until { view = all(a.window.decorView).firstOrNull { it.id == id && it.isShown }; view != null }
        return view!!
    }


    /** Picks an item of the main screen's drawer. */
    fun drawer(host: Host, main: MainActivity, id: Int): Activity {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        return host.pump().top!!
    }

    /** The row of the list on the main screen's page that names the lady, once it is there. */
    fun row(host: Host, main: MainActivity, page: Int, name: String): View {
        main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = page
        var row: View? = null
        host.until {
            val list = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.PlaceholderFragment>().firstOrNull { it.position == page }?.list
            row = list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { r -> all(r).any { v -> v is TextView && v.text == name } } }
            row != null
        }
        return row!!
    }

    /** A picture as a gallery hands it over: a file of the device. */
    fun picture(host: Host, name: String) = File(host.app.cacheDir, name).apply { writeBytes(File("stubs/server/photos/0.png").readBytes()) }
}
