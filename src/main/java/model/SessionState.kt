package model

/**
 * A session's state as the app reports it to the VPN API (updateSession) and as HtVpnService
 * reports its tunnel to bound callbacks.
 */
enum class SessionState {
    AWAITING_PERMISSION,
    CONNECTING,
    CONNECTED,
    FAILED,
    STOPPED,
}
