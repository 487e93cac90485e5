// Stands for a minified androidx.webkit helper: registering a web message listener, handed on to
// androidx.webkit.WebViewCompat.addWebMessageListener under the page's JS object name "htShare".
package l1

import android.webkit.WebView
import androidx.webkit.WebViewCompat

object c_2 {
    fun a(webView: WebView, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
        WebViewCompat.addWebMessageListener(webView, "htShare", origins, listener)
    }
}
