package net.taltetix.app.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private lateinit var host: Host
    private lateinit var auth: AuthActivity

    /**
     * With no stored session the launch settles on AuthActivity; top() fails the test if any other
     * screen is on top.
     */
    @Before fun start() { host = Host(); auth = host.launch().top(AuthActivity::class.java) }
    /**
     * Host.port is the same for every test in a run, so each test must stop its server before the
     * next test starts one on that port.
     */
    @After fun stop() = host.shutdown()

    private fun type(id: Int, text: String) = auth.findViewById<EditText>(id).setText(text)
    /**
     * The pump follows any activity that the click started or finished before the test goes on.
     */
    private fun click(id: Int) { auth.findViewById<View>(id).performClick(); host.pump() }
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
    /**
     * single fails on zero or on several matches, so it also proves that a registration added no
     * duplicate account.
     */
    private fun account(email: String) = synchronized(host.server.state) { host.server.state.accounts.single { it.email == email } }
    /**
     * Null when the stored token names no session, so sessionOwner()?.id then gives null.
     */
    private fun sessionOwner() = synchronized(host.server.state) { host.server.state.session(DataStorage.token) }

    /** Fills the register page, reached by its tab, and sends it. */
    private fun register(name: String, email: String, password: String) {
        // The tab pages map to pager indexes: login is 0, register is 1 and reset is 2.
        auth.tabLayout.getTabAt(1)!!.view.performClick()
        host.pump()
        type(R.id.firstname_et_reg, name); type(R.id.email_et_reg, email); type(R.id.password_et_reg, password)
        click(R.id.register_button)
    }

    /** Sent before any request: the progress bar, shown when a request goes out, stays hidden. */
    private fun assertRefused(message: String) {
        assertEquals(message, toast())
        assertEquals(View.GONE, auth.progressBar.visibility)
    }

    @Test fun loginStoresTheSessionAndOpensTheMainScreen() {
        type(R.id.login_email_et, "john@example.com"); type(R.id.login_password_et, "secret123")
        click(R.id.login_button)
        host.until { top is MainActivity }
        assertEquals(1, sessionOwner()?.id)
    }

    @Test fun aWrongPasswordShowsTheServiceErrorAndStaysOnTheLoginPage() {
        type(R.id.login_email_et, "john@example.com"); type(R.id.login_password_et, "secret124")
        click(R.id.login_button)
        // A service error is shown as its code and its message, joined by a newline.
        host.until { toast() == "2004\nWrong password" }
        assertEquals(auth, host.top)
        assertEquals(0, auth.viewPager.currentItem)
        // An empty token means that no session was stored.
        assertEquals("", DataStorage.token)
    }

    @Test fun malformedFieldsAreRefusedBeforeAnyRequest() {
        type(R.id.login_email_et, "john@example.com"); type(R.id.login_password_et, "secret 123")
        click(R.id.login_button)
        assertRefused("Wrong password")

        // Each call breaks a single field and keeps the others valid, so the toast names that
        // field. For example, "tom" is shorter than six characters, "Tom2" holds a digit, and an
        // empty name gives "Enter data".
        register("Tom", "tom@example", "tompass1")
        assertRefused("Wrong email")
        register("Tom", "tom@example.com", "tom")
        assertRefused("Password can't be empty or contains space and special characters and should be between 6 and 12 symbols")
        register("Tom2", "tom@example.com", "tompass1")
        assertRefused("Wrong Name. It contains special characters or numbers")
        register("", "tom@example.com", "tompass1")
        assertRefused("Enter data")

        click(R.id.tv_forgot)
        type(R.id.reset_email_et, "john.example.com")
        click(R.id.reset_button)
        assertRefused("Wrong email")
    }

    @Test fun registerStoresTheSessionAndOpensTheProfileStep() {
        register("Tom", "tom@example.com", "tompass1")
        host.until { top is InfoRegisterActivity }
        assertEquals(account("tom@example.com").id, sessionOwner()?.id)
    }

    @Test fun aTakenEmailShowsTheServiceError() {
        register("John", "john@example.com", "another1")
        host.until { toast() == "2004\nThis e-mail is already registered" }
        assertEquals(auth, host.top)
        // The unchanged password shows that the existing account was not overwritten.
        assertEquals("secret123", account("john@example.com").password)
    }

    @Test fun forgotPasswordSendsTheResetAndReturnsToLogin() {
        click(R.id.tv_forgot)
        assertEquals(2, auth.viewPager.currentItem)
        type(R.id.reset_email_et, "john@example.com")
        click(R.id.reset_button)
        host.until { toast() == "Check your email inbox" }
        assertEquals(0, auth.viewPager.currentItem)
    }

    @Test fun facebookSignInOpensTheMainScreen() {
        auth.findViewById<View>(R.id.facebook_button).performClick()
        // LoginManager starts Facebook's own screen; Facebook can't be reached here, so its answer
        // is built as its LoginFragment builds it from the request it was given.
        val started = shadowOf(auth).nextStartedActivityForResult.also { shadowOf(auth.application).nextStartedActivity }
        // performClick is used without pump here: pump would open Facebook's screen, since it is
        // an activity inside this app. Instead the start is taken from the shadow first.
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user-7", request.permissions,
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // The key is LoginFragment.RESULT_KEY (internal to the SDK).
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        // The result goes straight to auth under the request code that LoginManager used, as if
        // Facebook's screen had finished.
        shadowOf(auth).callOnActivityResult(started.requestCode, Activity.RESULT_OK, result)
        host.until { top is MainActivity }
        // The server keeps the Facebook user id from the token on the new session.
        assertEquals("fb-user-7", sessionOwner()?.facebookId)
    }
}
