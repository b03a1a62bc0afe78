/*
 * Drives the coin-purchase screen, opened from the main screen's drawer, and checks three things:
 * the signed request its web view loads, the analytics events it logs, and that the balance never
 * changes. Each test gets a fresh Host and an empty FirebaseAnalytics.loggedEvents list, so the
 * event lists can be compared whole. Both tests open the screen through open() and read the web
 * view's last URL through loaded().
 */
package net.taltetix.app.activities

import android.os.Looper
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.time.Duration
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying coins on the payment page, which answers unpaid here. */
@RunWith(RobolectricTestRunner::class)
class PurchaseCoinsActivityTest {
    private lateinit var host: Host

    /**
     * Clearing the logged events first lets each test compare the full event list.
     */
    @Before fun start() { host = Host(); FirebaseAnalytics.loggedEvents.clear() }
    @After fun stop() = host.shutdown()

    private fun open(): PurchaseCoinsActivity =
        LetterScreens.drawer(host, host.main(), R.id.drawer_purchase_coins) as PurchaseCoinsActivity

    /**
     * Reads the last URL the shadowed web view was asked to load, so it shows each reload too.
     */
    private fun loaded(buy: PurchaseCoinsActivity) = shadowOf(buy.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test fun thePaymentPageGetsARequestSignedWithTheSessionAndProfileAndAddsNoCoins() {
        val url = loaded(open())
        assertTrue(url, url.startsWith("http://127.0.0.1:${Host.port}/purchase?"))
        val token = DataStorage.token!!
        // The query string is a JWS signed with HMAC, keyed by the session token followed by the
        // character 1. If the key or the signature differs, parsing throws and the test fails.
        val claims = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor("${token}1".toByteArray())).build()
            .parseClaimsJws(url.substringAfter('?')).body
        // The issuer claim carries the session token itself.
        assertEquals(token, claims["iss"])
        // The web view's page, as the stand-in service answers it.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }
        assertEquals(200, page.first)
        assertTrue(page.second, page.second.contains("John, your balance is 100 coins") && page.second.contains("no coins were added"))
        // Only the screen-opening event is logged, and no payment event follows.
        assertEquals(listOf("tariff_screen"), FirebaseAnalytics.loggedEvents.map { it.name })
        shadowOf(host.top!!).clickMenuItem(android.R.id.home)
        host.pump().top(MainActivity::class.java)
        // After going back to the main screen, both the service's account 1 and the local own
        // profile still hold 100 coins.
        assertEquals(100, host.server.state.accounts.first { it.id == 1 }.coins)
        assertEquals(100, DataManager.getInstance().getOwnProfile().coins)
    }

    @Test fun backFromTheShopThePaymentIsLoggedAndThePageReloadsWithANewRequest() {
        val buy = open()
        val first = loaded(buy)
        val web = shadowOf(buy.findViewById<WebView>(R.id.webview)).webViewClient
        // The web view client sees a page start and finish away from the purchase address, which
        // this test expects to count as a return from the shop.
        web.onPageStarted(buy.findViewById(R.id.webview), "https://sampleshop.example/back", null)
        web.onPageFinished(buy.findViewById(R.id.webview), "https://sampleshop.example")
        // Advancing the main looper one second lets a delayed reload run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("tariff_screen", "successful_payment"), FirebaseAnalytics.loggedEvents.map { it.name })
        // The reload carries a newly signed request, so its URL differs from the first but keeps
        // the purchase prefix.
        assertNotEquals(first, loaded(buy))
        assertTrue(loaded(buy).startsWith("http://127.0.0.1:${Host.port}/purchase?"))
    }
}
