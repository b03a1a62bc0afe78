/*
 * Starts the app through launch under different stored sessions and checks which screen it ends
 * on. Without a usable token it ends on the sign-in screen. For a session the service accepts, it
 * ends on SweetOrHotActivity. Tokens and their expiry are written into DataStorage before launch.
 */
package net.taltetix.app.activities

import android.view.View
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    @Test fun withoutStoredTokenTheSignInScreenShowsItsLoginPage() {
        val auth = host.launch().top(AuthActivity::class.java)
        assertEquals(0, auth.viewPager.currentItem)
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.login_button).visibility)
    }

    @Test fun aSessionTheServiceAcceptsOpensSweetOrHot() {
        host.signedIn().launch().until { top is SweetOrHotActivity }
    }

    @Test fun anExpiredSessionIsNotOfferedToTheService() {
        host.signedIn()
        // The expiry is one second in the past, and the app must end on sign-in.
        DataStorage.putTokenExpires(System.currentTimeMillis() - 1000)
        host.launch().top(AuthActivity::class.java)
    }

    @Test fun aSessionTheServiceRejectsLeadsToSignIn() {
        DataStorage.putToken("forged")
        // The token is still an hour from expiry, so only the service can reject it.
        DataStorage.putTokenExpires(System.currentTimeMillis() + 3_600_000)
        host.launch().until { top is AuthActivity }
    }

    @Test fun withPushNotificationsOnTheLongerPushTokenIsReported() {
        DataStorage.putFirebaseToken("push-1")
        DataStorage.putRefreshedFirebaseToken("push-1-refreshed")
        // pushId is read under the lock on the service's state, and the wait ends once the app has
        // reported a push id.
        host.signedIn().launch().until { synchronized(server.state) { server.state.accounts[0].pushId } != null }
        assertEquals("push-1-refreshed", host.server.state.accounts[0].pushId)
        // The service and DataStorage both end with the refreshed token.
        assertEquals("push-1-refreshed", DataStorage.getFirebaseToken())
    }
}
