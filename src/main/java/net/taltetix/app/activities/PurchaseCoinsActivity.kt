/*
 * Shows an in-app payment page in a web view and authenticates it with a short-lived signed token
 * added to the payment URL as its query string. onCreate builds the signing key once and keeps it
 * in key, so later page loads can sign a fresh token. createJWS returns null when the profile or
 * token is unusable, and then no page loads. The listener callbacks watch navigation: some
 * finished pages trigger a new token and a delayed reload of the payment page, and some started
 * pages are logged as successful payments. onStop cancels any pending reload.
 */
package net.taltetix.app.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import im.delight.android.webview.AdvancedWebView
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.util.Date
import javax.crypto.SecretKey
import kotlinx.android.synthetic.main.activity_purchase_coins.*
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.RealmOwnMaleProfile

class PurchaseCoinsActivity: AppCompatActivity(), AdvancedWebView.Listener {

    private var ownProfile: RealmOwnMaleProfile? = null
    private var token: String? = null
    private lateinit var key: SecretKey
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var jws: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_coins)
        setSupportActionBar(toolbar_purchase)
        supportActionBar?.title = "Purchase Coins"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("tariff_screen", null)
        ownProfile = DataManager.getInstance().getOwnProfile()
        token = DataStorage.token
        // The signing key is derived from the session token and the profile id
        val secretString = "$token${ownProfile?.id}"
        // Keys.hmacShaKeyFor throws if the bytes are fewer than 32 (256 bits), so a short token
        // plus id stops onCreate here.
        key = Keys.hmacShaKeyFor(secretString.toByteArray())
        jws = createJWS(key)
        // When createJWS returns null, the listener is never set and the web view stays blank.
        jws?.let {
            val url = ServerAPI.Shared.getShared().paymentURL + "?$jws"
            webview.setListener(this, this)
            webview.loadUrl(url)
        }
    }

    private fun createJWS(key: SecretKey): String? {
        ownProfile?.let {
            // Requires a positive profile id and a non-empty token; otherwise, or when there is no
            // profile, it returns null.
            if (it.id > 0 && token?.isNotEmpty() == true) {
                // exp is the current epoch time in milliseconds plus 30000, so a time of 1,000,000
                // gives 1,030,000. iss carries the session token.
                return Jwts.builder().setHeaderParam("alg", "HS512").setHeaderParam("typ", "JWT")
                    .claim("iss", token)
                    .claim("exp", Date().time+30000)
                    .signWith(key).compact()
            }
        }
        return null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        webview.onResume()
        super.onResume()
    }

    override fun onPause() {
        webview.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Drops a delayed reload that has not run yet, so it cannot fire after the activity stops.
        // handler stays null until a matching page has finished.
        handler?.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onDestroy() {
        webview.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        webview.onActivityResult(requestCode, resultCode, intent)
    }

    private var handler: Handler? = null

    override fun onPageFinished(url: String?) {
        if (url == null) return
        Log.d("Result", url)
        // A matching page gets a newly signed token with a fresh exp, and the payment page reloads
        // one second later.
        if (url.contains("sampleshop/lpbpayment") || url.contains("flexpay/purchase/process?indataid=")
            || url == "https://sampleshop.example") {
            jws = createJWS(key)
            // Each match replaces handler, so onStop only cancels callbacks posted through the
            // latest one.
            handler = Handler()
            handler?.postDelayed({
                jws?.let {
                    webview.loadUrl(ServerAPI.Shared.getShared().paymentURL + "?$jws")
                }
            }, 1000)
        }
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        if (url == null) return
        // Any URL that contains back also counts, so the event is logged each time such a page
        // starts.
        if (url.contains("sampleshop/lpbpaymentm") || url.contains("back")) {
            firebaseAnalytics.logEvent("successful_payment", null)
        }
    }

    override fun onExternalPageRequest(url: String?) {
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onDownloadRequested(
        url: String?, suggestedFilename: String?, mimeType: String?,
        contentLength: Long, contentDisposition: String?, userAgent: String?
    ) {
    }

}
