// Stands for a minified androidx.webkit helper: the WebView feature check, handed on to
// androidx.webkit.WebViewFeature.isFeatureSupported.
package l1

import androidx.webkit.WebViewFeature

object b_2 {
    fun a(feature: String): Boolean = WebViewFeature.isFeatureSupported(feature)
}
