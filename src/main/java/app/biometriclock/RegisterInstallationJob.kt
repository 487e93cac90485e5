/*
 * Registers this installation with a license key, stores the returned session and moves the view
 * model to awaiting-permission. The installation id is created once and reused from preferences on
 * later calls. Any failure in saving the id, registering or writing the session reaches onFailure,
 * which shows cleanup-failed if a pending marker exists and otherwise a failed state.
 */
package app.biometriclock

import java.util.UUID
import model.SessionState
import net.hivetechnology.o20010_06.R

internal suspend fun MainViewModel.registerInstallation(
    licenseKey: String,
    platform: String,
) {
    val result = runCatching {
        val prefs = sessionStorage.first as android.content.SharedPreferences
        val existingId = prefs.getString("installation_id", null)
        val installationId = existingId ?: run {
            val generatedId = UUID.randomUUID().toString()
            // commit writes synchronously and returns false on failure; check then throws, so
            // registration never runs with an id that was not saved.
            check(prefs.edit().putString("installation_id", generatedId).commit()) {
                "Unable to persist the installation identifier"
            }
            generatedId
        }
        val registration = sessionRepository.register(
            licenseKey = licenseKey,
            appVersion = "1.1.28",
            installationId = installationId,
            platform = platform,
        )
        // Written before the in-memory fields change, so a write failure leaves session and
        // portalUrl as they were.
        sessionStorage.writeSession(registration.session)
        registration
    }

    result.onSuccess { registration ->
        session = registration.session
        portalUrl = PortalUrlResolver.resolve(registration.session.portalReturnUrl)
            ?: "https://portal.vpn-provider.example/mobile-vpn?platform=android"
        try {
            sessionRepository.updateSession(
                session = registration.session,
                state = SessionState.AWAITING_PERMISSION,
            )
        } catch (_: Throwable) {
            // Ignored so the permission prompt is still shown.
        }
        showAwaitingPermission(registration.session)
    }
    result.onFailure { error ->
        if ((sessionStorage.fourth as java.io.File).exists()) {
            markCleanupFailed()
            return
        }
        // Uses the error's message, or generic text when it has none.
        stateFlow.value = failedState(
            message = error.message ?: getString(R.string.main_error_generic),
            serverId = "",
        )
    }
}
