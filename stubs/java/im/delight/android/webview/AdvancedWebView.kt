// Stand-in for im.delight.android.webview.AdvancedWebView (the Android-AdvancedWebView library): a
// WebView with JavaScript on that reports page events to one Listener.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?,
                                contentLength: Long, contentDisposition: String?, userAgent: String?)
        fun onExternalPageRequest(url: String?)
    }

    private var listener: Listener? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                listener?.onPageFinished(url)
            }

            // The framework routes main-frame errors here on every API level.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onPageError(errorCode, description, failingUrl)
            }

            // Links a WebView can't open (other schemes than http/https) go to the listener.
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || URLUtil.isNetworkUrl(url)) return false
                listener?.onExternalPageRequest(url)
                return true
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                mimeType, contentLength, contentDisposition, userAgent)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun setListener(activity: Activity, listener: Listener) {
        this.listener = listener
    }

    fun onDestroy() {
        destroy()
    }

    /** Nothing of this view waits on an activity result. (android-all declares this on View.) */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    }
}
