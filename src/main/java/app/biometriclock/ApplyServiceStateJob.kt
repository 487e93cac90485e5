/*
 * Mirrors what HtVpnService reports into the screen state: connected shows the connected status
 * and refreshes the server list; a failure removes the saved session, shows the failure and
 * reports it with the service's code; stopped stops the session on the backend and locally.
 */
package app.biometriclock

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import model.SessionState
import net.hivetechnology.o20010_06.R
import net.hivetechnology.o20010_06.vpn.HtVpnService

internal fun MainViewModel.applyServiceState(state: HtVpnService.State) {
    val current = session
    when (state.state) {
        SessionState.CONNECTED -> {
            stateFlow.value = ConnectionState(
                status = "connected",
                title = getString(R.string.vpn_status_connected),
                message = getString(R.string.vpn_status_connected_message, current?.deviceName.orEmpty()),
                servers = emptyList(),
                serverId = current?.deviceName,
            )
            refreshConnectionStatus(true)
        }
        SessionState.FAILED -> {
            // If the session cannot be removed, cleanup-failed stays and nothing is reported.
            if (!clearSavedSession()) {
                return
            }
            val message = getString(
                R.string.vpn_runtime_failed,
                state.message ?: getString(R.string.main_error_generic),
            )
            stateFlow.value = failedState(message, current?.deviceName)
            if (current != null) {
                reportFailure(current, state.errorCode ?: "ERR_ANDROID_VPN_RUNTIME", message)
            }
        }
        SessionState.STOPPED -> if (current != null) {
            viewModelScope.launch { stopAndNotify(current) }
        }
        // Connecting: the screen already shows reconnecting or waiting-runtime, set when it asked
        // for the start.
        SessionState.CONNECTING, SessionState.AWAITING_PERMISSION -> Unit
    }
}
