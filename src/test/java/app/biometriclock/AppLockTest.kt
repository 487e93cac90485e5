/*
 * Robolectric tests of the app lock on MainActivity, with HostBiometricPrompt settling each prompt
 * as a success or an error. click performs a view click, idles the main looper so any prompt
 * opens, lets answer settle it, then idles again so the outcome reaches the activity. enabled
 * opens a screen and turns the lock on through a successful prompt; later tests build further
 * activities that read that stored setting.
 */
package app.biometriclock

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Looper
import android.view.View
import app.vpn.VpnSessionError
import app.vpn.VpnSessionException
import host.HostBiometricPrompt
import java.io.File
import java.security.KeyStore
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun click(activity: MainActivity, id: Int, answer: (() -> Unit)? = null) {
        activity.requireViewById<View>(id).performClick()
        looper.idle()
        answer?.invoke()
        looper.idle()
    }

    private fun enabled() = open().get().also { click(it, R.id.lock_switch, HostBiometricPrompt::succeed) }

    private fun visible(activity: MainActivity, id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE

    /**
     * Runs block to completion and returns the error of the VpnSessionException it threw; if block
     * returns normally or throws another type, the cast fails and so does the test.
     */
    private fun failure(block: suspend () -> Any) =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as VpnSessionException).error

    @Test
    fun switchTurnsTheLockOnBehindThePromptAndOffWithoutIt() {
        val activity = enabled()
        // Enabling leaves three traces: the biometric_lock flag in companion_security preferences,
        // a key under the alias in AndroidKeyStore and a blob of fixed length in noBackupFilesDir.
        // Turning the lock off must remove all three.
        val blob = File(activity.noBackupFilesDir, "acme.mobile.auth.companion-main.bin")
        val prefs = activity.getSharedPreferences("companion_security", Context.MODE_PRIVATE)
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(activity.access.lockEnabled && prefs.getBoolean("biometric_lock", false))
        assertEquals(1L + 12 + 1 + 16, blob.length())
        assertTrue(keys.containsAlias("acme.mobile.auth.companion-main"))

        // No prompt answer is given here, yet the lock must be off afterwards, so disabling does
        // not wait on a successful prompt.
        click(activity, R.id.lock_switch)
        assertFalse(activity.access.lockEnabled || blob.exists() || prefs.contains("biometric_lock"))
        assertFalse(keys.containsAlias("acme.mobile.auth.companion-main"))
    }

    @Test
    fun reopenedScreenStartsLockedAndUnlocksOnlyOnSuccessThenHandlesTheIntent() {
        // The first screen only turns the lock on; the screen under test is a new activity opened
        // with a deep link.
        enabled()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("htvpn://register?key=LICENCE"))
        val activity = open(link).get()
        assertTrue(activity.access.locked && visible(activity, R.id.unlock))
        assertFalse(visible(activity, R.id.portal) || visible(activity, R.id.lock_switch))

        // The prompt offered on opening is cancelled: still locked, no error line, link kept.
        HostBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        looper.idle()
        assertTrue(activity.access.locked)
        assertFalse(activity.access.authResult || visible(activity, R.id.lock_error))
        // The ACTION_VIEW link stays on the activity while it is locked; after the successful
        // unlock below its action reads null, so the intent is handled only then.
        assertEquals(Intent.ACTION_VIEW, activity.intent.action)

        click(activity, R.id.unlock, HostBiometricPrompt::succeed)
        assertFalse(activity.access.locked || visible(activity, R.id.unlock))
        assertTrue(visible(activity, R.id.portal))
        assertEquals(null, activity.intent.action)
    }

    @Test
    fun lockoutOrMissingBiometricsIsAnErrorAndOnlyOneAuthenticationRuns() {
        enabled()
        val activity = open().get()
        // The screen opened with a prompt already running, so this call must not run its block;
        // the block throws if it does, which would fail the test.
        runBlocking { activity.access.runAuthentication { error("a second authentication ran") } }
        HostBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT)
        looper.idle()
        // Unlike a user cancel, a lockout sets authResult and shows the lock error line.
        assertTrue(activity.access.authResult && visible(activity, R.id.lock_error))

        val manager = activity.getSystemService(BiometricManager::class.java)
        // With biometrics reported unavailable, tapping unlock opens no prompt; the screen stays
        // locked and authResult stays set.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        click(activity, R.id.unlock)
        assertFalse(HostBiometricPrompt.isOpen)
        assertTrue(activity.access.locked && activity.access.authResult)
    }

    @Test
    fun relocksAfterFiveMinutesHidden() {
        val controller = open().also { click(it.get(), R.id.lock_switch, HostBiometricPrompt::succeed) }
        controller.pause().stop()
        // 299 seconds hidden is just under five minutes, so on return the screen is not locked and
        // no prompt opens.
        looper.idleFor(Duration.ofSeconds(299))
        controller.restart().resume()
        assertFalse(controller.get().access.locked || HostBiometricPrompt.isOpen)

        controller.pause().stop()
        // A full five minutes hidden relocks the screen, and a prompt is open after resuming.
        looper.idleFor(Duration.ofMinutes(5))
        controller.restart().resume()
        looper.idle()
        assertTrue(controller.get().access.locked && HostBiometricPrompt.isOpen)
    }

    @Test
    fun storeRefusesOverwritesAndMissingKeysOrOtherData() {
        val activity = open().get()
        // Before the lock is enabled no credential is stored, so load fails with
        // CREDENTIAL_UNAVAILABLE.
        val store = activity.access.authenticator
        val load = suspend { store.load(activity, "title", "cancel") }
        assertEquals(VpnSessionError.CREDENTIAL_UNAVAILABLE, failure(load))

        click(activity, R.id.lock_switch, HostBiometricPrompt::succeed)
        // Once the switch has saved a credential, another save is refused with STORAGE instead of
        // overwriting it.
        assertEquals(VpnSessionError.STORAGE, failure { store.save(activity, byteArrayOf(2), "title", "cancel") })

        // With fourth replaced by other bytes, load fails with CREDENTIAL_UNAVAILABLE even after
        // the prompt succeeds.
        store.fourth = "other".toByteArray()
        var error: VpnSessionError? = null
        // load waits on the prompt, so it runs in a main-scope coroutine; the looper is idled so
        // the prompt is open before succeed() answers it.
        MainScope().launch { error = runCatching { load() }.exceptionOrNull().let { (it as VpnSessionException).error } }
        looper.idle()
        HostBiometricPrompt.succeed()
        looper.idle()
        assertEquals(VpnSessionError.CREDENTIAL_UNAVAILABLE, error)
    }
}
