package model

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
)
