/*
 * Walks from the sign-in screen through Settings to the password change screen, submits the three
 * password fields with the OK menu item, and checks what the service stores. start() fills in and
 * submits the login form before every test, so each test begins on a ResetPasswordActivity with a
 * live session. send() fills all three fields at once and pumps once; replies that take longer are
 * awaited with host.until.
 */
package net.taltetix.app.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import net.taltetix.app.Host
import net.taltetix.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
    private lateinit var host: Host
    private lateinit var screen: ResetPasswordActivity

    /** Signs in, then Settings from the drawer, then "Change password". */
    @Before fun start() {
        host = Host()
        // With no stored session the launch lands on AuthActivity, which holds the login form
        // filled in below.
        val auth = host.launch().top(AuthActivity::class.java)
        auth.findViewById<EditText>(R.id.login_email_et).setText("john@example.com")
        auth.findViewById<EditText>(R.id.login_password_et).setText("secret123")
        auth.findViewById<View>(R.id.login_button).performClick()
        // The switch to the main screen waits on the sign-in reply, so it is polled rather than
        // pumped once.
        val main = host.until { top is MainActivity }.top(MainActivity::class.java)
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_settings, 0)
        host.pump().top(SettingsActivity::class.java).findViewById<View>(R.id.changePasswordTextView).performClick()
        screen = host.pump().top(ResetPasswordActivity::class.java)
    }

    @After fun stop() = host.shutdown()

    private fun send(current: String, new: String, repeat: String) {
        screen.findViewById<EditText>(R.id.currentPassEditText).setText(current)
        screen.findViewById<EditText>(R.id.newPassEditText).setText(new)
        screen.findViewById<EditText>(R.id.newRetPassEditText).setText(repeat)
        // The change is submitted from the OK item in the toolbar menu.
        shadowOf(screen).clickMenuItem(R.id.menu_ok)
        host.pump()
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
    /**
     * Reads the first account's password while holding the state's monitor, so the read does not
     * race a request being handled.
     */
    private fun password() = synchronized(host.server.state) { host.server.state.accounts[0].password }

    @Test fun theNewPasswordIsSentAndTheScreenCloses() {
        send("secret123", "newpass12", "newpass12")
        host.until { top is SettingsActivity }
        assertEquals("newpass12", password())
    }

    @Test fun aDifferentRepeatOrAWrongCurrentPasswordIsRefused() {
        // A repeat that differs is refused before any wait, so the toast is checked right after
        // send's single pump.
        send("secret123", "newpass12", "newpass13")
        assertEquals("Passwords do not match", toast())
        send("secret999", "newpass12", "newpass12")
        // A wrong current password is refused by the service. Its code and message arrive in the
        // toast joined by a newline.
        host.until { toast() == "2004\nWrong password" }
        // The screen stays on top and the stored password is unchanged.
        assertEquals(screen, host.top)
        assertEquals("secret123", password())
    }
}
