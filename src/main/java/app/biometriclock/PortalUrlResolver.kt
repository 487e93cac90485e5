package app.biometriclock

import android.net.Uri

object PortalUrlResolver {
    /**
     * Keeps an https address that names a host; anything else gives null, so the caller falls
     * back to the default portal.
     */
    fun resolve(url: String?): String? {
        val uri = Uri.parse(url ?: return null)
        return url.takeIf { uri.scheme == "https" && !uri.host.isNullOrEmpty() }
    }
}
