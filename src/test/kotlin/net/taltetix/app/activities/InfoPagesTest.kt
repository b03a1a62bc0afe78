/*
 * Walks the info pages reached from the main screen's drawer and from Settings, plus the price
 * list. Each page is a RichTextActivity that loads a bundled HTML asset. The page helper checks
 * one page and leaves it with Up, so the next tap happens on the screen the page was opened from.
 */
package net.taltetix.app.activities

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import net.taltetix.app.Host
import net.taltetix.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The About, Terms and IMBRA pages, and the prices (from Settings). */
@RunWith(RobolectricTestRunner::class)
class InfoPagesTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /** The page shows its title and the bundled HTML file in its web view; Up leaves it. */
    private fun page(title: String, file: String) {
        // Expects the tap just made to have started a RichTextActivity. The asset is also read
        // directly and must contain an html tag, in any letter case.
        val page = host.pump().top(RichTextActivity::class.java)
        assertEquals(title, page.supportActionBar!!.title)
        val url = shadowOf(page.findViewById<WebView>(R.id.webview_about_text)).lastLoadedUrl
        assertEquals("file:///android_asset/$file", url)
        assertTrue(host.app.assets.open(file).use { String(it.readBytes()) }.contains("<html", ignoreCase = true))
        shadowOf(page).clickMenuItem(android.R.id.home)
        host.pump()
    }

    @Test fun aboutFromTheDrawerAndTermsAndImbraFromSettingsShowTheirBundledPages() {
        val main = host.main()
        LetterScreens.drawer(host, main, R.id.drawer_about)
        page("About", "about.html")
        // Up from About returns to the main screen, whose drawer then opens Settings. settings is
        // reused for Terms and IMBRA because Up from each page returns to it.
        val settings = LetterScreens.drawer(host, host.top(MainActivity::class.java), R.id.drawer_settings)
        settings.findViewById<View>(R.id.termsTextView).performClick()
        page("Terms & Conditions", "termsAndConditions.html")
        settings.findViewById<View>(R.id.imbraTextView).performClick()
        page("IMBRA", "imbra.html")
        host.top(SettingsActivity::class.java)
    }

    @Test fun pricesFromSettingsListTheServicesWithTheirPrices() {
        LetterScreens.drawer(host, host.main(), R.id.drawer_settings).findViewById<View>(R.id.pricesTextView).performClick()
        val prices = host.pump().top(PriceActivity::class.java)
        val list = prices.findViewById<RecyclerView>(R.id.productList)
        // One row per service. texts then lists the title first, then each service's name and
        // price in row order.
        host.until { list.childCount == 3 }
        assertEquals(listOf("Prices", "Reading a letter", "10 coins", "Sending a letter", "15 coins", "Live chat, per message", "2 coins"),
            LetterScreens.texts(prices))
    }
}
