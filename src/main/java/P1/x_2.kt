package P1

import model.VpnSession
import org.json.JSONObject

object x_2 {
    /**
     * Reads a session from the JSON that SessionStore.writeSession stores and the VPN API answers
     * on registration; a missing or null portalReturnUrl or source gives null.
     */
    @JvmStatic
    fun m(json: JSONObject): VpnSession {
        return VpnSession(
            sessionId = json.getString("sessionId"),
            token = json.getString("token"),
            websocketUrl = json.getString("websocketUrl"),
            deviceName = json.getString("deviceName"),
            portalReturnUrl = if (json.isNull("portalReturnUrl")) null else json.getString("portalReturnUrl"),
            source = if (json.isNull("source")) null else json.getString("source"),
        )
    }
}
