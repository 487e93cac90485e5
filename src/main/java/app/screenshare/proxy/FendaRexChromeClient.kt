/*
 * Answers the share page's permission requests (camera, microphone, ...): granted to the allowed
 * origin, denied to any other.
 */
package app.screenshare.proxy

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import net.hivetechnology.o20010_06.share.FendaRexActivity
import origin.isAllowedOrigin

internal class FendaRexChromeClient(private val activity: FendaRexActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // grant and deny must run on the UI thread.
        activity.runOnUiThread {
            if (isAllowedOrigin(request.origin)) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }
}
