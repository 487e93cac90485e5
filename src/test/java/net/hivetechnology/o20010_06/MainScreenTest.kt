/*
 * Starts MainActivity under Robolectric against a VpnApiStandIn serving S1 and checks the screen's
 * title, error text and buttons along three paths. These are a register link whose key is refused,
 * and the disclosure followed by VPN consent leading to waiting for the runtime. The third is a
 * session removal left pending across a restart, which keeps failing until the session file can be
 * deleted.
 */
package net.hivetechnology.o20010_06

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.biometriclock.S1
import app.biometriclock.until
import app.session.SessionStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import server.VpnApiStandIn

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test starts its own server and stop()
     * shuts it down.
     */
    private val api = VpnApiStandIn().start(S1)

    @After
    fun stop() = api.shutdown()

    private fun text(activity: Activity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun shown(activity: Activity, id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun returnLinkWithAKeyShowsTheRefusal() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("htvpn://register?key=LICENCE"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        until { text(activity, R.id.error) == VpnApiStandIn.REFUSAL }
        assertEquals(app.getString(R.string.main_status_failed), text(activity, R.id.title))
    }

    @Test
    fun disclosureContinueAndConsentLeadToWaitingRuntime() {
        // With a session stored, the activity opens at the disclosure step.
        SessionStore(app).writeSession(S1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_status_disclosure_required), text(activity, R.id.title))
        assertFalse(shown(activity, R.id.retry))
        activity.requireViewById<View>(R.id.continue_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown(activity, R.id.retry))
        // Continue starts the system consent activity for a result.
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null) // the user allows the VPN
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.main_status_waiting_runtime), text(activity, R.id.title))
        // Retry, hidden in both earlier steps, appears while the runtime is awaited.
        assertTrue(shown(activity, R.id.retry))
    }

    @Test
    fun cleanupFailedAfterARestartOffersTheRemovalAgain() {
        // The removal did not finish before the restart, and the session file cannot be removed yet.
        val file = File(app.noBackupFilesDir, "mobile-vpn-session.json").apply { mkdirs() }
        // A directory holding a file sits where the session file belongs, so deleting that path
        // fails.
        File(file, "x").createNewFile()
        val marker = File(app.filesDir, "mobile-vpn-session-forget.pending").apply { createNewFile() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The pending marker makes the activity retry the removal at start and report that it
        // failed.
        assertEquals(app.getString(R.string.vpn_cleanup_failed), text(activity, R.id.error))
        // Disconnect retries the removal, which fails again while the directory remains.
        activity.requireViewById<View>(R.id.disconnect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.vpn_cleanup_failed), text(activity, R.id.error))
        file.deleteRecursively()
        activity.requireViewById<View>(R.id.disconnect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the path is gone the removal completes: the button hides and the marker is deleted.
        assertEquals(app.getString(R.string.main_disconnected), text(activity, R.id.error))
        assertFalse(shown(activity, R.id.disconnect))
        assertFalse(marker.exists())
    }
}
