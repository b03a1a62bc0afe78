/*
 * Shows one of three bundled HTML pages in a single web view, chosen by the TYPE string extra, and
 * sets a matching toolbar title; the back arrow closes the screen.
 */
package net.taltetix.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.taltetix.app.R

class RichTextActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rt)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_info))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)

        // A missing or unknown TYPE matches no branch, so the page stays empty and no title is set
        // here.
        val type = intent.getStringExtra("TYPE")
            when (type) {
                "ABOUT" -> {
                    supportActionBar?.title = "About"
                    findViewById<WebView>(R.id.webview_about_text).loadUrl("file:///android_asset/about.html")
                }
                "IMBRA" -> {
                    supportActionBar?.title = "IMBRA"
                    findViewById<WebView>(R.id.webview_about_text).loadUrl("file:///android_asset/imbra.html")
                }
                "TERMS" -> {
                    // The replace turns the entity into a plain ampersand, so the title reads
                    // Terms & Conditions.
                    supportActionBar?.title = "Terms &amp; Conditions".replace("&amp;", "&")
                    findViewById<WebView>(R.id.webview_about_text).loadUrl("file:///android_asset/termsAndConditions.html")
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so each menu event is consumed here and never reaches
        // super.
        return true
    }
}
