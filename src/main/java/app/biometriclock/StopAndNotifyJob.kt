/*
 * Stops a session on the backend and then locally: the stop-state update and the stop call each
 * swallow failures, and only a successful local removal replaces the state with the stopped
 * message.
 */
package app.biometriclock

import model.SessionState
import model.VpnSession
import net.hivetechnology.o20010_06.R

internal suspend fun MainViewModel.stopAndNotify(session: VpnSession) {
    try {
        sessionRepository.updateSession(session, SessionState.STOPPED)
    } catch (_: Throwable) {
        // Ignored so the local cleanup still runs.
    }
    try {
        sessionRepository.stopSession(session)
    } catch (_: Throwable) {
        // Ignored so the local cleanup still runs.
    }
    // On failure clearSavedSession has already shown cleanup-failed.
    if (!clearSavedSession()) {
        return
    }
    stateFlow.value = ConnectionState(
        status = "stopped",
        title = getString(R.string.main_status_stopped),
        message = getString(R.string.main_status_stopped_message),
        servers = emptyList(),
        serverId = null,
    )
}
