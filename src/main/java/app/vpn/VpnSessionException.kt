package app.vpn

/**
 * Why a biometric-bound session operation in SessionStore failed; AppLockManager treats every
 * value except USER_CANCELED as an authentication failure.
 */
enum class VpnSessionError {
    USER_CANCELED,
    LOCKED_OUT,
    UNAVAILABLE,
    CREDENTIAL_UNAVAILABLE,
    STORAGE,
}

class VpnSessionException(val error: VpnSessionError) : Exception(error.name)
