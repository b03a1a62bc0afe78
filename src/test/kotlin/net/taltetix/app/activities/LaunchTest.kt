package net.taltetix.app.activities

import android.view.View
import net.taltetix.app.Host
import net.taltetix.app.R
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
}
