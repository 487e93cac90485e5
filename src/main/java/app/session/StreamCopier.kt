/*
 * Shape checks for the fast-share JSON that FendaRexHelper decrypts: the share page's state and
 * settings, each stored wrapped in one object (see WebListener).
 */
package app.session

import org.json.JSONObject

object StreamCopier {
    /** Stored fast-share state: {"state": {...}}. */
    fun isValid(json: JSONObject): Boolean = json.optJSONObject("state") != null

    /** Stored settings: {"settings": {...}}. */
    fun isValidSettings(json: JSONObject): Boolean = json.optJSONObject("settings") != null
}
