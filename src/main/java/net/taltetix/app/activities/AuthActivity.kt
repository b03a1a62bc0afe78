/*
 * Runs the sign-in screen: three pages in a swipe-limited view pager, kept in step with a tab
 * strip, for login, registration and password reset, plus a Facebook login button. Login,
 * registration and Facebook login each send the device's ANDROID_ID to ServerAPI.shared. A
 * returned Token is saved to DataStorage, then passed to ServerAPI.shared.initialize, and only
 * then does the next activity open. Facebook results reach the FacebookCallback only because
 * onActivityResult forwards them to callbackManager. callbackManager must therefore exist before
 * initFacebookLogin registers on it. The progress bar is shown while a request runs and is hidden
 * in its callbacks.
 */
package net.taltetix.app.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Arrays

import net.taltetix.app.R
import net.taltetix.app.adapters.AuthPageAdapter
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.PermissionsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.extensions.setVisible
import net.taltetix.app.fragments.LoginFragment
import net.taltetix.app.fragments.RegisterFragment
import net.taltetix.app.fragments.ResetFragment
import net.taltetix.app.models.ResponseCode
import net.taltetix.app.models.Token
import net.taltetix.app.views.EnhancedViewPager
import net.taltetix.app.views.SwipeDirection

/* Auth Activity is responsible for the auth flow: login, registration, reset password
*/

class AuthActivity : AppCompatActivity(), LoginFragment.LoginFragmentListener, RegisterFragment.RegisterFragmentListener, ResetFragment.ResetFragmentListener {

    /**
     * Created in onCreate before initFacebookLogin registers the Facebook callback on it, and fed
     * by onActivityResult.
     */
    lateinit var callbackManager : CallbackManager
    lateinit var progressBar : ProgressBar
    lateinit var viewPager : EnhancedViewPager
    lateinit var tabLayout : TabLayout
    lateinit var pageAdapter : AuthPageAdapter
    lateinit var facebookLoginButton : LinearLayout
    private lateinit var permissionsManager : PermissionsManager
    /**
     * Set in onCreate and read by every server auth request. A lateinit read before onCreate
     * assigns it throws.
     */
    private lateinit var androidId : String
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Get all necessary managers

        permissionsManager = PermissionsManager(this)
        // Runs before any listener below can show a toast or an error notification through
        // NotificationsManager.
        NotificationsManager.initNotificationsManager()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Device identifier sent with auth requests
        androidId = Settings.Secure.getString(this.contentResolver,
                Settings.Secure.ANDROID_ID)


        // Initialize views
        callbackManager = CallbackManager.Factory.create()
        facebookLoginButton = findViewById(R.id.facebook_button)
        progressBar = findViewById(R.id.auth_progressbar)
        viewPager = findViewById(R.id.auth_container)
        tabLayout = findViewById(R.id.auth_tab)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // Setup adapter
        pageAdapter = AuthPageAdapter(supportFragmentManager, 3)
        // The adapter is built for 3 pages. Page 2 is the one onForgotPasswordClick opens. Page 0
        // is where a successful reset and the back button return.
        viewPager.adapter = pageAdapter

        // Setup delegate methods for view pager
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each page limits the user's swipes: page 0 allows only right, page 1 only left, and
            // page 2 none. Page 2 is therefore left by code or tabs, not by swiping.
            override fun onPageSelected(page: Int) {
                when(page){
                    0 -> viewPager.setAllowedSwipeDirection(SwipeDirection.right)
                    1 -> viewPager.setAllowedSwipeDirection(SwipeDirection.left)
                    2 -> viewPager.setAllowedSwipeDirection(SwipeDirection.none)
                }
                // Keeps the tab strip in step with swipes. The tab listener then sets currentItem
                // to the page the pager is already on.
                tabLayout.getTabAt(page)?.select()
            }

        })

        // Setup tab listener
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting also sets the page, so tapping the highlighted tab brings its page back
            // into view.
            override fun onTabReselected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }
        })

        // Setup facebook button tap listener
        initFacebookLogin()
    }

    override fun onBackPressed() {

        // From any page but 0, back returns to page 0. On page 0 the task moves to the background
        // and the activity is not finished.
        if (viewPager.currentItem != 0) viewPager.currentItem = 0 else moveTaskToBack(true)
    }

    // Facebook methods

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results whose request code the Facebook SDK recognises go to callbackManager, which
        // then calls the callback registered in initFacebookLogin. Other results are not handled
        // here.
        if(FacebookSdk.isFacebookRequestCode(requestCode)) callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onForgotPasswordClick() {
        // Jumps straight to page 2, the page whose swipes are disabled in onPageSelected.
        viewPager.currentItem = 2
    }

    // Save api server token to data storage
    private fun saveToken(data : Token) {
        // Both token and expiry are stored before each success path calls
        // ServerAPI.shared.initialize with the same Token.
        DataStorage.putToken(data.token)
        DataStorage.putTokenExpires(data.expires)
    }

    // Start register information activity
    private fun startRegisterInfoActivity(fromFacebook : Boolean) {
        val intent = Intent(this, InfoRegisterActivity::class.java)
        // The "REGISTER" extra tells InfoRegisterActivity the source: "FACEBOOK" when fromFacebook
        // is true, "API" otherwise. Email registration passes false.
        if (fromFacebook) intent.putExtra("REGISTER", "FACEBOOK") else intent.putExtra("REGISTER", "API")
        startActivity(intent)
    }

    // Start main activity
    private fun startMainActivity(token: Token?) {
        Log.d("Result", token.toString())
        // A null token shows a generic "Error" toast instead of navigating. The shown callers
        // reach this only through data?.also, so with them the token is non-null.
        if (token != null)
            startActivity(Intent(this, MainActivity::class.java))
        else
            NotificationsManager.showToast(ResponseCode.customError.code, "Error", this)
    }

    // Init facebook SDK login request
    fun initFacebookLogin() {

        // Each tap starts Facebook login asking only for public_profile. The outcome returns
        // through onActivityResult.
        facebookLoginButton.setOnClickListener {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"))
        }
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // Without a result or access token, only a toast is shown. No server call is
                    // made and the progress bar stays hidden.
                    if (result == null || result.accessToken == null){
                        NotificationsManager.showToast(ResponseCode.customError.code, "Error", this@AuthActivity)
                        return
                    }
                    // The Facebook token and user id are exchanged with the server. The progress
                    // bar is shown after the request starts and is hidden by loginViaFacebook's
                    // callbacks.
                    loginViaFacebook(result.accessToken.token, result.accessToken.userId)
                    progressBar.setVisible(true)
                }

                // Cancelling the Facebook dialog does nothing visible.
                override fun onCancel() {
                    return
                }

                override fun onError(error: FacebookException) {
                    // Shows the SDK's error message as a toast.
                    NotificationsManager.showToast(ResponseCode.customError.code, error?.message, this@AuthActivity)
                }
            })
    }

    // Login via facebook call server api
    fun loginViaFacebook(facebookToken : String, facebookId : String) {

        Log.d("Result", "facebookId: $facebookId")
        Log.d("Result", "deviceID: $androidId")

        ServerAPI.shared.loginViaFacebook(facebookToken, facebookId, androidId, object : APICallback<Token> {
            override fun onSuccess(data: Token?) {
                // If the server returns null data, none of these steps run, including hiding the
                // progress bar.
                data?.also {
                    saveToken(it)
                    progressBar.setVisible(false)
                    // Order matters: the token is saved, then ServerAPI is initialised with it,
                    // then MainActivity starts.
                    ServerAPI.shared.initialize(it)
                    startMainActivity(it)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
                progressBar.setVisible(false)
            }
        })
    }

    // Delegate methods implementation

    override fun onResetButtonClick(email: String) {

        // No progress bar is shown for reset. On success the pager returns to page 0 with a toast;
        // on failure an error notification appears.
        ServerAPI.shared.resetPassword(email, object : APICallback<Any?> {
            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
            }

            override fun onSuccess(data: Any?) {
                viewPager.currentItem = 0
                NotificationsManager.showToast("Check your email inbox", this@AuthActivity)
            }
        })
    }

    override fun onLoginButtonClick(email: String, password: String) {

        // Hidden again in onFailure, and in onSuccess when data is non-null.
        progressBar.visibility = View.VISIBLE

        ServerAPI.shared.login(androidId, email, password, object : APICallback<Token> {

            override fun onSuccess(data: Token?) {
                data?.also {
                    saveToken(it)
                    ServerAPI.shared.initialize(it)
                    progressBar.setVisible(false)
                    // The "login" analytics event, with no parameters, is logged only when the
                    // server returns a Token.
                    firebaseAnalytics.logEvent("login", null)
                    startMainActivity(it)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                progressBar.setVisible(false)
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
            }
        })
    }

    override fun onRegisterButtonClicked(email: String, password: String, firstname: String) {

        progressBar.visibility = View.VISIBLE

        // Arguments go in the order androidId, email, firstname, password, which differs from this
        // method's own parameter order.
        ServerAPI.shared.register(androidId, email, firstname, password, object : APICallback<Token> {

            override fun onSuccess(data: Token?) {
                data?.also {
                    saveToken(it)
                    ServerAPI.shared.initialize(it)
                    progressBar.setVisible(false)
                    firebaseAnalytics.logEvent("register", null)
                    // A new account goes to InfoRegisterActivity with "API" as the source, not to
                    // MainActivity.
                    startRegisterInfoActivity(false)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                progressBar.setVisible(false)
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
            }
        })
    }
}
