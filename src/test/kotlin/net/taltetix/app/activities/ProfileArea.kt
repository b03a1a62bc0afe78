package net.taltetix.app.activities

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.taltetix.app.Host
import net.taltetix.app.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The ways a returning user walks to the profile screens, and what he reads there. */
object ProfileArea {


    /** The list on a page of the main screen: 1 online, 3 favorites. */
    fun list(main: MainActivity, page: Int): RecyclerView = main.supportFragmentManager.fragments
        .filterIsInstance<MainActivity.PlaceholderFragment>().first { it.position == page }.list!!

    /** Her row, scrolled to, once the list holds it. */
    fun row(host: Host, list: RecyclerView, name: String): View {
        var found: View? = null
        host.until {
            found = (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { i ->
                list.scrollToPosition(i)
                pump()
                list.findViewHolderForAdapterPosition(i)?.itemView
                    ?.takeIf { it.findViewById<TextView>(R.id.tv_first_name)?.text == name }
            }
            found != null
        }
        return found!!
    }

    /** Taps her row in the online list. */
    fun openLady(host: Host, name: String): ProfileActivity {
        row(host, list(host.main(), 1), name).performClick()
        return host.pump().top(ProfileActivity::class.java)
    }

    /** Taps the header of the main screen's drawer. */
    fun openOwnProfile(host: Host): OwnProfileActivity {
        val main = host.main()
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        return host.pump().until { with(ProfileArea) { top(OwnProfileActivity::class.java).text(R.id.et_email) }.isNotEmpty() }
            .top(OwnProfileActivity::class.java)
    }

    /** The user allows what the system's dialog asks for the top screen. */
    fun allow(host: Host) {
        val activity = host.top!!
        host.outside.removeAll { it.second.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(host.app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        host.pump()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The text of the last toast (the app's toasts have their own view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
}
