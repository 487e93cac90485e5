package app.biometriclock

/**
 * What the VPN screen shows; MainViewModel replaces or copies it as the connection moves on.
 */
data class ConnectionState(
    val status: String = "idle",
    val title: String,
    val message: String,
    val servers: List<String>,
    val serverId: String?,
    val isBusy: Boolean = false,
    val showDisclosure: Boolean = false,
    val error: String? = null,
    val isRefreshingServers: Boolean = false,
    val hasServerError: Boolean = false,
    val requestPermission: Boolean = false,
)
