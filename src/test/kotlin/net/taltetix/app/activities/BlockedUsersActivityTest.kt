/*
 * Drives the blocked-users screen through the real navigation path and checks both the list on
 * screen and the server state kept by Host. Each test gets a fresh Host in start and releases it
 * in stop. openBlocked must run after start because it starts from the main activity and goes
 * through the drawer and Settings. It pumps between steps so each new activity is on top before
 * top looks it up.
 */
package net.taltetix.app.activities

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.ProfileArea.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BlockedUsersActivityTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /** Main screen → drawer → Settings → Blocked users. */
    private fun openBlocked(): BlockedUsersActivity {
        // performIdentifierAction fires the Settings drawer item as if it were tapped, without
        // opening the drawer itself.
        host.main().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_settings, 0)
        host.pump().top(SettingsActivity::class.java).findViewById<View>(R.id.blockedTextView).performClick()
        return host.pump().top(BlockedUsersActivity::class.java)
    }

    private fun list(blocked: BlockedUsersActivity) = blocked.findViewById<RecyclerView>(R.id.blockedUsersRecyclerView)

    @Test fun settingsListTheBlockedLadyWhomALongPressUnblocksLeavingTheEmptyView() {
        val blocked = openBlocked()
        val row = ProfileArea.row(host, list(blocked), "Daria")
        assertEquals(View.GONE, blocked.findViewById<View>(R.id.emptyItemBackgroundViewBlockedUsers).visibility)
        row.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<Button>("UNBLOCK").performClick()
        // Unblocking finishes asynchronously. The test waits until the first account's block list
        // is empty and the adapter has no rows, so the empty-view check below sees the final
        // state.
        host.until { host.server.state.accounts[0].blocked.isEmpty() && list(blocked).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, blocked.findViewById<View>(R.id.emptyItemBackgroundViewBlockedUsers).visibility)
    }

    @Test fun tappingABlockedLadyOpensHerProfile() {
        ProfileArea.row(host, list(openBlocked()), "Daria").performClick()
        host.pump().until { top is ProfileActivity && top!!.text(R.id.profile_title_name) == "Daria" }
        // Opening her profile must not unblock her: the first account's block list still holds
        // 108.
        assertTrue(host.server.state.accounts[0].blocked.contains(108))
    }
}
