/*
 * Prepares and shows the share page in a WebView. Prerequisites load on the IO dispatcher, then a
 * capability check and the proxy start run before the WebView is built, configured, given its
 * listener and navigated. Any exception from these steps ends in a localized error text in
 * statusView instead of the page.
 */
package app.screenshare.proxy

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.hivetechnology.o20010_06.share.FendaRexActivity
import ui.ViewCallbacks

/**
 * Creates and configures the share WebView, registers the web message listener
 * and loads the share page. On any failure an error text is shown in
 * [statusView] instead.
 */
internal class SharePageLoader(
    private val activity: FendaRexActivity,
    private val statusView: TextView,
) {
    @SuppressLint("SetJavaScriptEnabled")
    suspend operator fun invoke(scope: CoroutineScope) {
        // All steps share one try, so a failure at any point, including the capability check,
        // leaves statusView with the error text; the content view is only replaced at the very
        // end.
        try {
            // Only prerequisite loading moves to the IO dispatcher; the view work below runs back
            // on the caller's dispatcher.
            withContext(Dispatchers.IO) {
                loadSharePrerequisites(activity)
            }
            // check throws IllegalStateException with the message unsupported-webview when the
            // call returns false, and the catch below turns that into the error text.
            check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { "unsupported-webview" }
            // The proxy is started before the WebView exists, so it is running by the time loadUrl
            // is called.
            ProxyTunnel.startProxy(activity.getSystemService(ConnectivityManager::class.java), activity.mainExecutor)
            activity.web = WebView(activity)
            WebView.setWebContentsDebuggingEnabled(false)
            activity.web.setOnApplyWindowInsetsListener(ViewCallbacks(7))
            // JavaScript and DOM storage are enabled, while file and content access and mixed
            // content are refused.
            activity.web.settings.javaScriptEnabled = true
            activity.web.settings.domStorageEnabled = true
            activity.web.settings.mediaPlaybackRequiresUserGesture = false
            activity.web.settings.allowFileAccess = false
            activity.web.settings.allowContentAccess = false
            activity.web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            activity.web.webViewClient = WebClient()
            activity.web.webChromeClient = FendaRexChromeClient(activity)
            // The single origin in this set is the origin of the URL loaded below, and this
            // registration happens before loadUrl.
            WebViewCompat.addWebMessageListener(
                activity.web,
                "htShare",
                setOf("https://app.example"),
                WebListener(activity, scope),
            )
            activity.setContentView(activity.web)
            activity.web.loadUrl("https://app.example/mobile-share/v1/")
        } catch (e: Exception) {
            // Only the first configured locale is checked: language it gives the Italian text,
            // anything else gives English.
            val italian = activity.resources.configuration.locales[0].language == "it"
            statusView.text = if (italian) {
                "Impossibile aprire i contenuti condivisi. Massimo 10 elementi, 100 MB per file. Verifica anche che Android System WebView sia aggiornato."
            } else {
                "Unable to open shared content. Maximum 10 items, 100 MB per file. Check that Android System WebView is up to date."
            }
        }
    }
}
