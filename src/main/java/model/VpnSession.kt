package model

import org.json.JSONObject

/**
 * A registered VPN session: what SessionStore.writeSession stores and readSession restores.
 */
data class VpnSession(
    val sessionId: String,
    val token: String,
    val websocketUrl: String,
    val deviceName: String,
    val portalReturnUrl: String?,
    val source: String?,
) {
    companion object {
        /**
         * Reads a session from the JSON that SessionStore.writeSession stores and the VPN API answers
         * on registration; a missing or null portalReturnUrl or source gives null.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): VpnSession {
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
}
