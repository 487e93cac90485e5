/*
 * Holds the VPN screen state in one MutableStateFlow and moves it between statuses such as
 * reconnecting, awaiting-permission, waiting-runtime, failed and cleanup-failed. On creation it
 * mirrors the service controller's connection state into that flow, then either restarts the VPN
 * service for a stored session or asks for the disclosure when VPN consent is missing. Remote
 * session updates go through the repository and local removal through the session store. A failed
 * removal, or a leftover pending marker, sets cleanupFailed, which blocks every service start
 * until a later removal succeeds.
 */
package app.biometriclock

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import api.VpnRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import model.SessionState
import model.VpnSession
import net.hivetechnology.o20010_06.R
import net.hivetechnology.o20010_06.vpn.HtVpnService
import service.VpnServiceController
import app.session.SessionStore

internal class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val sessionRepository = VpnRepository(
        baseUrl = getString(R.string.vpn_api_base_url),
    )
    internal val sessionStorage = SessionStore(application)
    private val serviceController = VpnServiceController(application)
    /**
     * Single holder of UI state; methods either replace it with a fresh ConnectionState, dropping
     * flags like isRefreshingServers and busy, or copy it to keep everything except the fields
     * they change.
     */
    internal val stateFlow = MutableStateFlow(
        ConnectionState(
            title = getString(R.string.main_status_idle),
            message = getString(R.string.main_reminder),
            servers = emptyList(),
            serverId = null,
        ),
    )
    /**
     * Job of the in-flight server list fetch; no new fetch starts while it is active, and
     * resetState cancels it.
     */
    private var serverFetch: Job? = null
    /**
     * Server id of the last fetch, used to skip refetching the same list unless forced.
     */
    private var lastServerId: String? = null
    private var cleanupFailed = false
    val state = stateFlow.asStateFlow()
    /**
     * Loaded once at construction; registration reassigns it and clearSavedSession sets it to
     * null.
     */
    var session = sessionStorage.readSession()
        internal set
    /**
     * Falls back to the default portal address when there is no session or the resolver returns
     * null for its value.
     */
    var portalUrl = PortalUrlResolver.resolve(session?.portalReturnUrl)
        ?: "https://portal.vpn-provider.example/mobile-vpn?platform=android"
        internal set

    init {
        // Runs for the lifetime of viewModelScope, so service state changes overwrite stateFlow
        // whenever they arrive, including after the branches below.
        viewModelScope.launch {
            serviceController.connectionState.collect { serviceState ->
                applyServiceState(serviceState)
            }
        }
        // A marker left on disk means an earlier cleanup did not finish; the stored session is
        // then not reused, because cleanupFailed gates the branch below.
        if ((sessionStorage.fourth as java.io.File).exists()) {
            markCleanupFailed()
        }
        session
            ?.takeUnless { cleanupFailed }
            ?.let { storedSession ->
                if (VpnService.prepare(application) == null) {
                    stateFlow.value = ConnectionState(
                        status = "reconnecting",
                        title = getString(R.string.main_status_reconnecting),
                        message = getString(R.string.main_status_reconnecting_message),
                        servers = emptyList(),
                        serverId = storedSession.deviceName,
                        isBusy = true,
                    )
                    startVpnService(storedSession)
                } else {
                    stateFlow.value = ConnectionState(
                        status = "awaiting-disclosure",
                        title = getString(R.string.main_status_disclosure_required),
                        message = getString(R.string.main_status_disclosure_required_message),
                        servers = emptyList(),
                        serverId = storedSession.deviceName,
                        showDisclosure = true,
                    )
                }
            }
    }

    /**
     * Detaches from the service by hand: the callback is unregistered before unbinding, each step
     * is wrapped so a failing call cannot throw out of onCleared, and the flags are reset
     * regardless.
     */
    override fun onCleared() {
        val controller = serviceController
        runCatching {
            controller.service?.unregisterCallback(controller.callback)
        }
        if (controller.isBound) {
            runCatching {
                controller.context.unbindService(controller.serviceConnection)
            }
        }
        controller.isBound = false
        controller.service = null
    }

    /**
     * Cancels any server fetch and clears lastServerId so the next refresh fetches again even
     * without force; status, title and message are kept.
     */
    fun resetState() {
        serverFetch?.cancel()
        serverFetch = null
        lastServerId = null
        stateFlow.value = stateFlow.value.copy(
            servers = emptyList(),
            isRefreshingServers = false,
            hasServerError = false,
        )
    }

    /**
     * Returns false when the store throws; session then keeps its value and the state becomes
     * cleanup-failed, so callers use the result to skip their own state update.
     */
    fun clearSavedSession(): Boolean {
        return try {
            sessionStorage.clearSession()
            session = null
            cleanupFailed = false
            resetState()
            true
        } catch (error: Exception) {
            Log.e("MainViewModel", "Unable to remove the saved VPN session", error)
            markCleanupFailed()
            false
        }
    }

    fun failedState(message: String, serverId: String?): ConnectionState {
        return ConnectionState(
            status = "failed",
            title = getString(R.string.main_status_failed),
            message = message,
            servers = emptyList(),
            serverId = serverId,
            error = message,
        )
    }

    /**
     * Fetches only while a session exists and the status is connected. Example: with force false,
     * a second call for server id s1 after a fetch for s1 returns early; with force true it
     * refetches unless the previous job is still active.
     */
    fun refreshConnectionStatus(force: Boolean) {
        val currentSession = session ?: return
        val serverId = currentSession.sessionId
        if (stateFlow.value.status != "connected") {
            return
        }

        if (serverFetch?.isActive == true) {
            return
        }
        if (!force && lastServerId == serverId) {
            return
        }

        // Recorded before launching, so calls made during the fetch are skipped as well.
        lastServerId = serverId
        stateFlow.value = stateFlow.value.copy(
            isRefreshingServers = true,
            hasServerError = false,
        )
        serverFetch = viewModelScope.launch {
            try {
                val servers = sessionRepository.fetchServers(currentSession)
                // Drops the result if the session changed or was cleared during the fetch, so an
                // old server list never lands on a different session.
                if (session?.sessionId != currentSession.sessionId) {
                    return@launch
                }
                stateFlow.value = stateFlow.value.copy(
                    servers = servers,
                    isRefreshingServers = false,
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation from resetState or the scope is not shown as a server
                // error.
                throw error
            } catch (error: Exception) {
                if (session?.sessionId == currentSession.sessionId) {
                    stateFlow.value = stateFlow.value.copy(
                        isRefreshingServers = false,
                        hasServerError = true,
                    )
                }
            }
        }
    }

    fun disconnect(retry: Boolean) {
        // Cleared first, even when there is no session.
        stateFlow.value = stateFlow.value.copy(
            requestPermission = false,
        )

        val currentSession = session ?: run {
            // A removal that failed before hides the session; only that removal is tried again.
            if (!retry && cleanupFailed && clearSavedSession()) {
                stateFlow.value = failedState(getString(R.string.main_disconnected), "")
            }
            return
        }
        // With retry, the same session is started again instead of being stopped.
        if (retry) {
            stateFlow.value = ConnectionState(
                status = "waiting-runtime",
                title = getString(R.string.main_status_waiting_runtime),
                message = getString(R.string.main_status_waiting_runtime_message),
                servers = emptyList(),
                serverId = currentSession.deviceName,
                isBusy = true,
            )
            startVpnService(currentSession)
            return
        }

        // Both remote calls run in order with failures swallowed; the disconnected message appears
        // only if local removal succeeds, since otherwise markCleanupFailed has already set the
        // state.
        viewModelScope.launch {
            try {
                sessionRepository.updateSession(currentSession, SessionState.STOPPED)
            } catch (_: Throwable) {
                // Ignored so the local cleanup still runs.
            }
            try {
                sessionRepository.stopSession(currentSession)
            } catch (_: Throwable) {
                // Ignored so the local cleanup still runs.
            }
            if (clearSavedSession()) {
                stateFlow.value = failedState(
                    getString(R.string.main_disconnected),
                    "",
                )
            }
        }
    }

    /**
     * Returns at once; the report runs in viewModelScope and sends only the first 400 characters
     * of the error body.
     */
    fun reportFailure(
        session: VpnSession,
        errorCode: String,
        errorBody: String,
    ) {
        viewModelScope.launch {
            try {
                sessionRepository.updateSession(
                    session = session,
                    state = SessionState.FAILED,
                    errorCode = errorCode,
                    errorBody = errorBody.take(400),
                )
            } catch (_: Throwable) {
                // The failure report is best effort.
            }
        }
    }

    fun showAwaitingPermission(session: VpnSession) {
        // Replaces the whole state, so any server list or busy flag is dropped while permission is
        // requested.
        stateFlow.value = ConnectionState(
            status = "awaiting-permission",
            title = getString(R.string.main_status_permission_requested),
            message = getString(
                R.string.main_status_permission_requested_message,
                session.deviceName,
            ),
            servers = emptyList(),
            serverId = session.deviceName,
            requestPermission = true,
        )
    }

    /**
     * Sets the flag that blocks startVpnService until clearSavedSession succeeds again.
     */
    fun markCleanupFailed() {
        cleanupFailed = true
        resetState()
        val message = getString(R.string.vpn_cleanup_failed)
        stateFlow.value = ConnectionState(
            status = "cleanup-failed",
            title = getString(R.string.main_status_failed),
            message = message,
            servers = emptyList(),
            serverId = null,
            error = message,
        )
    }

    fun startVpnService(session: VpnSession) {
        // Checks the marker file as well as the flag, since the marker may appear after
        // construction.
        if (cleanupFailed || (sessionStorage.fourth as java.io.File).exists()) {
            markCleanupFailed()
            return
        }
        serviceController.bind()
        val context = serviceController.context
        val result = runCatching {
            context.startForegroundService(
                Intent(context, HtVpnService::class.java)
                    .setAction("net.hivetechnology.o20010_06.START"),
            )
        }
        // Returns on success; later state arrives through connectionState.
        val error = result.exceptionOrNull() ?: return
        // Uses the exception's message, or its simple class name when the message is null or
        // blank.
        val message = getString(
            R.string.vpn_service_start_failed,
            error.localizedMessage?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName,
        )
        Log.e("MainViewModel", "Unable to start Android VPN service", error)
        // If the session cannot be removed, the cleanup-failed state stays and no failure is
        // reported.
        if (!clearSavedSession()) {
            return
        }
        stateFlow.value = failedState(message, session.deviceName)
        reportFailure(
            session = session,
            errorCode = "ERR_ANDROID_VPN_SERVICE_START",
            errorBody = message,
        )
    }

    /**
     * Resolves a string resource from the application context, formatting it with any given args.
     */
    fun getString(resId: Int, vararg formatArgs: Any): String {
        return getApplication<Application>().getString(resId, *formatArgs)
    }
}
