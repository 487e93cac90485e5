/*
 * The start: the VPN screen behind the biometric app lock. While locked only the Unlock control
 * shows; otherwise it shows the VPN state that MainViewModel holds and runs its jobs from plain
 * views. The portal's return link (htvpn://register?key=...) registers this installation.
 */
package net.hivetechnology.o20010_06

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.biometriclock.AppLockManager
import app.biometriclock.MainViewModel
import app.biometriclock.confirmLockCoroutine
import app.biometriclock.disableLockCoroutine
import app.biometriclock.enableLockCoroutine
import app.biometriclock.registerInstallation
import app.biometriclock.vpnPermissionCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * Set first in onCreate, before any listener, job or render can read it.
     */
    lateinit var access: AppLockManager
    private val scope = MainScope()
    /**
     * Taken from lastNonConfigurationInstance, which onRetainNonConfigurationInstance fills, so
     * MainViewModel and its state outlive a configuration change; a fresh start gets a new, empty
     * store.
     */
    private val viewModels by lazy { lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore() }
    /**
     * Makes one requestPermission state open the consent flow only once; render resets it when the
     * state no longer asks.
     */
    private var permissionAsked = false

    /**
     * The provider creates MainViewModel on the first call and returns the same instance from the
     * store afterwards, so every caller shares one state.
     */
    internal fun mainViewModel(): MainViewModel = ViewModelProvider(
        viewModels,
        ViewModelProvider.AndroidViewModelFactory(application),
    )[MainViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        access = AppLockManager(this)
        setContentView(R.layout.activity_main)
        requireViewById<Switch>(R.id.lock_switch).setOnClickListener { runJob { enableLockCoroutine(this) } }
        requireViewById<Button>(R.id.unlock).setOnClickListener { runJob { disableLockCoroutine(this) } }
        requireViewById<Button>(R.id.continue_button).setOnClickListener {
            mainViewModel().session?.let { mainViewModel().showAwaitingPermission(it) }
        }
        requireViewById<Button>(R.id.retry).setOnClickListener { mainViewModel().disconnect(true) }
        requireViewById<Button>(R.id.disconnect).setOnClickListener { mainViewModel().disconnect(false) }
        requireViewById<Button>(R.id.refresh).setOnClickListener { mainViewModel().refreshConnectionStatus(true) }
        requireViewById<Button>(R.id.portal).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mainViewModel().portalUrl)))
        }
        // Every emitted state re-renders the whole screen; the collection ends when scope is
        // cancelled in onDestroy.
        scope.launch { mainViewModel().state.collect { render() } }
        // A locked start runs the unlock prompt first and leaves the intent on the activity
        // unhandled.
        if (access.locked) {
            runJob { confirmLockCoroutine(this) }
        } else {
            handleIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        val wasLocked = access.locked
        // Only a lock that checkTimeout turns on here starts a prompt; a lock already on before
        // this call does not start a second job.
        access.checkTimeout()
        if (!wasLocked && access.locked) {
            runJob { confirmLockCoroutine(this) }
        }
        render()
    }

    override fun onStop() {
        // Kept on the elapsed-realtime clock, which does not jump when the wall clock is changed.
        access.lastHiddenTime = SystemClock.elapsedRealtime()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first, so the activity's intent is the new one; handleIntent may then replace it
        // with a plain one.
        setIntent(intent)
        handleIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permission job runs for any result code, whether consent was given or refused.
        if (requestCode == VPN_CONSENT) {
            runJob { vpnPermissionCoroutine(this) }
        }
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModels

    override fun onDestroy() {
        scope.cancel()
        // A configuration change keeps the store for the next instance; only a real finish clears
        // it and so ends the view models.
        if (!isChangingConfigurations) {
            viewModels.clear()
        }
        super.onDestroy()
    }

    /**
     * Takes the portal's return link, a VIEW intent carrying the licence key, into registration;
     * skipped while locked, and run again by the unlock jobs.
     */
    fun handleIntent(intent: Intent) {
        if (access.locked || intent.action != Intent.ACTION_VIEW) {
            return
        }
        val key = intent.data?.getQueryParameter("key") ?: return
        // Taken once, so a later unlock does not register again.
        setIntent(Intent(this, MainActivity::class.java))
        // Runs in the activity's scope, so destroying the activity cancels a registration still in
        // flight.
        scope.launch { mainViewModel().registerInstallation(key, "android") }
    }

    /**
     * MainScope dispatches the job, so the render right after launch runs before the job starts;
     * the render after job() shows its end state.
     */
    private fun runJob(job: suspend () -> Unit) {
        scope.launch {
            job()
            render()
        }
        render()
    }

    /**
     * Reads the lock state and the view model afresh and sets every view. It runs after each job,
     * each state emission and each onStart.
     */
    private fun render() {
        val locked = access.locked
        val state = mainViewModel().state.value
        val hasSession = mainViewModel().session != null
        requireViewById<TextView>(R.id.title).text = if (locked) getString(R.string.app_name) else state.title
        requireViewById<TextView>(R.id.message).text = state.message
        requireViewById<TextView>(R.id.error).text = state.error
        requireViewById<TextView>(R.id.servers).text = if (state.hasServerError) {
            getString(R.string.main_servers_failed)
        } else {
            state.servers.joinToString("\n")
        }
        requireViewById<Switch>(R.id.lock_switch).isChecked = access.lockEnabled
        requireViewById<View>(R.id.message).show(!locked)
        requireViewById<View>(R.id.error).show(!locked && state.error != null)
        requireViewById<View>(R.id.servers).show(!locked && (state.servers.isNotEmpty() || state.hasServerError))
        requireViewById<ProgressBar>(R.id.busy).show(!locked && (state.isBusy || state.isRefreshingServers))
        requireViewById<View>(R.id.continue_button).show(!locked && state.showDisclosure)
        // No retry while VPN consent is pending; Disconnect also retries a failed removal.
        requireViewById<View>(R.id.retry).show(!locked && hasSession && !state.showDisclosure && !state.requestPermission)
        requireViewById<View>(R.id.disconnect).show(!locked && (hasSession || state.status == "cleanup-failed"))
        requireViewById<View>(R.id.refresh).show(!locked && state.status == "connected")
        requireViewById<View>(R.id.portal).show(!locked)
        requireViewById<View>(R.id.lock_switch).show(!locked)
        requireViewById<View>(R.id.unlock).show(locked)
        requireViewById<View>(R.id.lock_error).show(access.authResult)
        // While a check is verifying, the controls that start lock or VPN actions are disabled, so
        // a second tap cannot start another job; refresh and portal stay enabled.
        for (id in intArrayOf(R.id.lock_switch, R.id.unlock, R.id.continue_button, R.id.retry, R.id.disconnect)) {
            requireViewById<View>(id).isEnabled = !access.verifying
        }
        // While locked the consent step waits, and permissionAsked stays false, so the first
        // render after unlocking asks.
        if (!state.requestPermission) {
            permissionAsked = false
        } else if (!locked && !permissionAsked) {
            // The system consent dialog, or straight on when consent is already given.
            permissionAsked = true
            // prepare returns null when consent is already held, otherwise the intent for the
            // system dialog; that dialog's result comes back to onActivityResult under
            // VPN_CONSENT.
            val consent = VpnService.prepare(this)
            if (consent == null) {
                runJob { vpnPermissionCoroutine(this) }
            } else {
                startActivityForResult(consent, VPN_CONSENT)
            }
        }
    }

    private fun View.show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    private companion object {
        const val VPN_CONSENT = 1
    }
}
