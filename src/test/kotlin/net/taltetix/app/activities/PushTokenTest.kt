/*
 * Checks how a push token handed to FirebaseService.onNewToken is stored in DataStorage and
 * reaches the service's account after launch. refreshedByFcm builds and creates the service by
 * hand, then passes it the token. Each test then launches and waits on the server-side account 1
 * until its pushId shows the expected result.
 */
package net.taltetix.app.activities

import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataStorage
import net.taltetix.app.services.FirebaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The push token: stored when FCM refreshes it, reported at launch when it differs. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private lateinit var host: Host
    /**
     * The getter runs on every use, so each wait sees the service's current account.
     */
    private val john get() = host.server.state.account(1)!!

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private fun refreshedByFcm(token: String) =
        Robolectric.buildService(FirebaseService::class.java).create().get().onNewToken(token)

    /** Launches and goes on to the main screen, which checks the token again once the profile is in. */
    private fun launchToMain() {
        val nav = host.main().findViewById<NavigationView>(R.id.nav_view)
        // The drawer header shows id 1 once the own profile has loaded, and that is when the token
        // check runs again.
        host.until { nav.getHeaderView(0).findViewById<TextView>(R.id.drawer_id).text == "1" }
    }

    @Test fun aRefreshedTokenIsStoredAndReportedAtLaunch() {
        refreshedByFcm("tokA")
        assertEquals("tokA", DataStorage.getRefreshedFirebaseToken())
        host.signedIn().launch()
        host.until { john.pushId == "tokA" }
        assertEquals("tokA", DataStorage.getFirebaseToken())
    }

    @Test fun theLongerOfTwoDifferingTokensWins() {
        // A stored token is longer than the refreshed one, so the stored one is kept: it goes to
        // the service and is also written back as the refreshed token.
        DataStorage.putFirebaseToken("current-token")
        refreshedByFcm("short")
        host.signedIn().launch()
        host.until { john.pushId == "current-token" }
        assertEquals("current-token", DataStorage.getRefreshedFirebaseToken())
    }

    @Test fun withPushOffNoTokenIsReported() {
        // Push is turned off on the service's account before the app loads the profile.
        john.pushNotifications = false
        refreshedByFcm("tokA")
        launchToMain()
        // The stored token stays empty and no push id reaches the service, even though a refresh
        // came in.
        assertEquals("", DataStorage.getFirebaseToken())
        assertNull(john.pushId)
    }
}
