/*
 * Keeps the share WebView on the allowed origin: navigation anywhere else is refused.
 */
package app.screenshare.proxy

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import origin.isAllowedOrigin

internal class WebClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return !isAllowedOrigin(request.url)
    }
}
