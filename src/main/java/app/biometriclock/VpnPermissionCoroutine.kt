/*
 * Polls VpnService.prepare up to 25 times, 200 ms apart, for about 5 seconds. A null result means
 * permission is granted, so the code disconnects with true and returns from the whole function.
 */
package app.biometriclock

import android.net.VpnService
import kotlinx.coroutines.delay
import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.R

suspend fun vpnPermissionCoroutine(activity: MainActivity) {
    with(activity) {
    repeat(times = 25) {
        if (VpnService.prepare(this) == null) {
            mainViewModel().disconnect(true)
            return
        }
        delay(200)
    }
    // Reached only after every poll has failed. The permission request flag is cleared, and a
    // current session is reported as failed only if clearSavedSession returns true.
    mainViewModel().run {
        stateFlow.value = stateFlow.value.copy(
            requestPermission = false
        )
        session?.let { failed ->
            getString(R.string.status_permission_denied).also { message ->
                if (clearSavedSession()) {
                    stateFlow.value = failedState(
                        message = message,
                        serverId = failed.deviceName
                    )
                    reportFailure(
                        session = failed,
                        errorCode = "ERR_ANDROID_VPN_PERMISSION_NOT_APPLIED",
                        errorBody = message
                    )
                }
            }
        }
    }
}
}
