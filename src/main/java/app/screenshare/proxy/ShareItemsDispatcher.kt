/*
 * Loads the shared items on the IO dispatcher, then signals the page through a DOM event, but only
 * while the WebView shows an allowed origin. Any exception becomes a toast.
 */
package app.screenshare.proxy

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.hivetechnology.o20010_06.share.FendaRexActivity
import origin.isAllowedOrigin

/**
 * Runs the shared-items step off the main thread, then fires the
 * `ht-share-items` event in the WebView when the currently loaded page passes
 * the origin check. Shows a toast on failure.
 */
internal class ShareItemsDispatcher(private val activity: FendaRexActivity) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                loadSharedItems(activity)
            }
            val url = activity.web.url
            // A null url, as before any page has loaded, becomes an empty Uri and still goes
            // through the origin check.
            val uri = Uri.parse(url ?: "")
            if (isAllowedOrigin(uri)) {
                activity.web.evaluateJavascript("window.dispatchEvent(new Event('ht-share-items'))", null)
            }
        } catch (e: Exception) {
            // This toast text is fixed English, unlike the localized error in SharePageLoader.
            Toast.makeText(activity, "Unable to open shared content", Toast.LENGTH_LONG).show()
        }
    }
}
