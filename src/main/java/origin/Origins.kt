/*
 * The one web origin the share page runs on and may talk to the app from.
 */
package origin

import android.net.Uri

/** True only for https://app.example (on its default port). */
fun isAllowedOrigin(uri: Uri): Boolean {
    return uri.scheme == "https" && uri.host == "app.example" && (uri.port == -1 || uri.port == 443)
}
