/*
 * Shared fixtures and Robolectric tests of MainViewModel against VpnApiStandIn, a server started
 * with session S1 before each test and shut down after it. starts() counts the ACTION_START
 * requests the shadow application recorded, so tests can tell whether the service was asked to
 * run. until() alternates idling the main looper with short sleeps, letting work off the main
 * thread finish and post its results back before a check is made.
 */
package app.biometriclock

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.session.SessionStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.SessionState
import model.VpnSession
import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.R
import net.hivetechnology.o20010_06.vpn.HtVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import server.VpnApiStandIn

internal val S1 = VpnSession("s1", "t1", VpnApiStandIn.runtimeUrl("s1"), "Pixel", "https://portal.example/r", null)

/** Start requests for HtVpnService (a bind is recorded among the started services too). */
internal fun Application.starts() = shadowOf(this).allStartedServices.count { it.action == HtVpnService.ACTION_START }

/** Runs the main looper until check holds, for at most about 6 seconds. */
internal fun until(check: () -> Boolean) {
    // 300 rounds of idling plus a 20 ms sleep give the limit of about 6 seconds; check runs right
    // after each idle, so one that already holds returns after a single round.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class VpnScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = VpnApiStandIn().start(S1)

    @After
    fun stop() = api.shutdown()

    @Test
    fun refusedRegistrationShowsServerMessageAndKeepsInstallationId() = runBlocking<Unit> {
        val vm = MainViewModel(app)
        vm.registerInstallation("KEY-1", "android")
        // Both registrations use the same key and must carry the same installation id: the server
        // sees two requests but only one distinct value.
        vm.registerInstallation("KEY-1", "android")
        assertEquals("failed", vm.state.value.status)
        // The error shown is the server's refusal text, not a local message.
        assertEquals(VpnApiStandIn.REFUSAL, vm.state.value.error)
        assertEquals(2, api.registrations.size)
        assertEquals(1, api.registrations.toSet().size)
    }

    @Test
    fun creationReconnectsAsksDisclosureOrShowsCleanupFailed() {
        // Each new MainViewModel picks its status at creation from the stored session, the VPN
        // consent result and the pending-forget marker file.
        SessionStore(app).writeSession(S1)
        ShadowVpnService.setPrepareResult(null)
        // Consent already given (prepare returns null) with a stored session: the model reconnects
        // and sends one start.
        assertEquals("reconnecting", MainViewModel(app).state.value.status)
        assertEquals(1, app.starts())
        // Consent needed: the disclosure is shown and the start count stays at one.
        ShadowVpnService.setPrepareResult(Intent())
        assertTrue(MainViewModel(app).state.value.showDisclosure)
        // A pending-forget marker wins over granted consent: the status is cleanup-failed and no
        // further start is sent.
        File(app.filesDir, "mobile-vpn-session-forget.pending").createNewFile()
        ShadowVpnService.setPrepareResult(null)
        assertEquals("cleanup-failed", MainViewModel(app).state.value.status)
        assertEquals(1, app.starts())
    }

    @Test
    fun permissionGrantedStartsDeniedClearsAndReports() {
        SessionStore(app).writeSession(S1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = activity.mainViewModel()
        ShadowVpnService.setPrepareResult(null)
        // With consent granted, the permission step starts the service once and waits for the
        // runtime.
        runBlocking { vpnPermissionCoroutine(activity) }
        assertEquals("waiting-runtime", vm.state.value.status)
        assertEquals(1, app.starts())
        ShadowVpnService.setPrepareResult(Intent())
        // With consent refused, the permission coroutine runs on the main scope while the looper
        // advances 6 seconds; the test then expects the denial message, no session, and a FAILED
        // report with ERR_ANDROID_VPN_PERMISSION_NOT_APPLIED at the server.
        MainScope().launch { vpnPermissionCoroutine(activity) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(app.getString(R.string.status_permission_denied), vm.state.value.error)
        assertNull(vm.session)
        until { "s1 FAILED ERR_ANDROID_VPN_PERMISSION_NOT_APPLIED" in api.reports }
    }

    @Test
    fun serversRefetchOnlyWhenForcedAndStaleResultsAreDropped() {
        SessionStore(app).writeSession(S1)
        val vm = MainViewModel(app)
        // Reporting CONNECTED to the model starts the first server list fetch.
        vm.applyServiceState(HtVpnService.State(SessionState.CONNECTED))
        until { vm.state.value.servers == VpnApiStandIn.SERVERS }
        // With servers already loaded, an unforced refresh starts no fetch.
        vm.refreshConnectionStatus(false)
        assertFalse(vm.state.value.isRefreshingServers)
        // After resetState an unforced refresh fetches again; the session then changes to s2 while
        // that fetch runs, and its servers must not be shown, leaving the list empty.
        vm.resetState()
        vm.refreshConnectionStatus(false)
        vm.session = S1.copy(sessionId = "s2")
        // A new fetch starts only once the one for s1 has ended.
        until { vm.refreshConnectionStatus(true); api.web.requestCount >= 3 }
        assertEquals(emptyList<String>(), vm.state.value.servers)
    }

    @Test
    fun disconnectStopsTheSessionRemotelyAndLocally() {
        SessionStore(app).writeSession(S1)
        val vm = MainViewModel(app)
        vm.disconnect(false)
        // Disconnecting reports STOPPED to the server before asking it to stop the session, then
        // deletes the local session file.
        until { vm.state.value.message == app.getString(R.string.main_disconnected) }
        assertEquals(listOf("s1 STOPPED", "s1 stop"), api.reports)
        assertFalse(File(app.noBackupFilesDir, "mobile-vpn-session.json").exists())
    }

    @Test
    fun failedRemovalBlocksStartsUntilARemovalSucceeds() {
        // A non-empty directory where the session file goes cannot be removed.
        val file = File(app.noBackupFilesDir, "mobile-vpn-session.json").apply { mkdirs() }
        File(file, "x").createNewFile()
        val vm = MainViewModel(app)
        // clearSavedSession returns false on failure, and from then on startVpnService refuses:
        // the status is cleanup-failed and no start request is sent.
        assertFalse(vm.clearSavedSession())
        vm.startVpnService(S1)
        assertEquals("cleanup-failed", vm.state.value.status)
        assertEquals(0, app.starts())
        file.deleteRecursively()
        // Once a removal succeeds, starts go through again.
        assertTrue(vm.clearSavedSession())
        vm.startVpnService(S1)
        assertEquals(1, app.starts())
    }

    @Test
    fun portalUrlKeepsHttpsAddressesWithAHost() {
        // An http return URL is not kept, so portalUrl is the provider address with
        // platform=android.
        SessionStore(app).writeSession(S1.copy(portalReturnUrl = "http://portal.example/r"))
        assertEquals("https://portal.vpn-provider.example/mobile-vpn?platform=android", MainViewModel(app).portalUrl)
        assertEquals("https://portal.example/r", PortalUrlResolver.resolve("https://portal.example/r"))
        // A null URL, an https URL with no host and a javascript: URL all resolve to null.
        listOf(null, "https:///r", "javascript:alert(1)").forEach { assertNull(PortalUrlResolver.resolve(it)) }
    }
}
