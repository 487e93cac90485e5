// Host stand-in (Robolectric shadows, test class path only) for the WebView support library's
// features, which need an installed WebView APK that Robolectric lacks: the web message listener
// (WebViewFeature / WebViewCompat.addWebMessageListener) and the proxy override (ProxyController).
// The features report supported unless a test sets HostWebView.supported = false; each WebView's
// registered listener is kept so a test can post a page message to it.
package host

import android.webkit.WebView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object HostWebView {
    /** Test switch: false makes the WebView support none of the features. */
    @Volatile
    var supported = true

    /** The proxy the app set, if any. */
    @Volatile
    var proxyConfig: ProxyConfig? = null

    class Registration(
        val jsObjectName: String,
        val origins: Set<String>,
        val listener: WebViewCompat.WebMessageListener,
    )

    private val registrations = WeakHashMap<WebView, Registration>()

    fun registration(webView: WebView): Registration? = synchronized(registrations) { registrations[webView] }

    internal fun register(webView: WebView, registration: Registration) {
        synchronized(registrations) { registrations[webView] = registration }
    }
}

@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class HostWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean {
            return HostWebView.supported &&
                (feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.PROXY_OVERRIDE)
        }
    }
}

@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class HostWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            if (!HostWebView.supported) throw UnsupportedOperationException("no WebView with WEB_MESSAGE_LISTENER")
            HostWebView.register(webView, HostWebView.Registration(jsObjectName, allowedOriginRules, listener))
        }
    }
}

@Implements(value = ProxyController::class, isInAndroidSdk = false)
class HostProxyController {
    companion object {
        private val controller = object : ProxyController() {
            override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
                HostWebView.proxyConfig = proxyConfig
                executor.execute(listener)
            }

            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                HostWebView.proxyConfig = null
                executor.execute(listener)
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController {
            if (!HostWebView.supported) throw UnsupportedOperationException("no WebView with PROXY_OVERRIDE")
            return controller
        }
    }
}
