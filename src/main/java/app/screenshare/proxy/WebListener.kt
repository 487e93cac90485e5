/*
 * The share page's message channel. The page posts JSON requests, {"type": ..., ...}, and gets
 * one JSON reply for each, {"type": <the request's type>, "ok": true|false, ...}:
 * - "items": "items" is the shared items, [{"name", "type", "size", "content" (Base64)}].
 * - "state" / "settings": "state" / "settings" is the stored object, or null.
 * - "save-state" with "state", "save-settings" with "settings": stores that object.
 * The state and settings are kept encrypted through FendaRexHelper, each wrapped as {"state": ...}
 * or {"settings": ...}, the shape StreamCopier checks. Messages from other origins get no answer.
 */
package app.screenshare.proxy

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.fendarex.FendaRexHelper
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.hivetechnology.o20010_06.share.FendaRexActivity
import org.json.JSONArray
import org.json.JSONObject
import origin.isAllowedOrigin

internal class WebListener(
    private val activity: FendaRexActivity,
    private val scope: CoroutineScope,
) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (!isAllowedOrigin(sourceOrigin)) return
        scope.launch {
            // Reading the items and the key store work run off the main thread; the reply goes
            // back on it.
            val reply = withContext(Dispatchers.IO) { answer(message) }
            replyProxy.postMessage(reply.toString())
        }
    }

    private fun answer(message: WebMessageCompat): JSONObject {
        val reply = JSONObject()
        try {
            val request = JSONObject(message.data)
            val type = request.getString("type")
            reply.put("type", type)
            val helper = FendaRexHelper(activity)
            when (type) {
                "items" -> reply.put("items", JSONArray(activity.sharedItems.map { item ->
                    JSONObject()
                        .put("name", item.name)
                        .put("type", item.type)
                        .put("size", item.content.size)
                        .put("content", Base64.getEncoder().encodeToString(item.content))
                }))
                "state" -> reply.put("state", helper.getEncryptedJson()?.getJSONObject("state") ?: JSONObject.NULL)
                "save-state" -> helper.saveEncryptedJson(
                    "data",
                    "iv",
                    JSONObject().put("state", request.getJSONObject("state")),
                )
                "settings" -> reply.put("settings", helper.loadSettings()?.getJSONObject("settings") ?: JSONObject.NULL)
                "save-settings" -> helper.saveEncryptedJson(
                    "settings_data",
                    "settings_iv",
                    JSONObject().put("settings", request.getJSONObject("settings")),
                )
                else -> throw IllegalArgumentException("unknown request $type")
            }
            reply.put("ok", true)
        } catch (e: Exception) {
            reply.put("ok", false)
        }
        return reply
    }
}
