/*
 * Tracks app-lock state as Compose state: a persisted enabled flag, the current locked flag, and
 * the in-progress and failure flags for one authentication run. Other code wraps each
 * authentication step in runAuthentication, calls checkTimeout to relock after a long hide, and
 * uses disableLock to clear the store and the preference together.
 */
package app.biometriclock

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.session.SessionStore
import app.vpn.VpnSessionError
import app.vpn.VpnSessionException
import net.hivetechnology.o20010_06.MainActivity
import java.io.File
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

class AppLockManager(val activity: MainActivity) {

    /**
     * Set up with the application context, an AtomicFile in noBackupFilesDir and name bytes built
     * from the package name; the coroutines call load, save and forget on it.
     */
    val authenticator = SessionStore().also { store ->
        val pattern = Pattern.compile("[a-zA-Z0-9._-]{1,80}")
        require(pattern.matcher("companion-main").matches())
        val applicationContext = activity.applicationContext
        store.first = applicationContext
        store.third = "acme.mobile.auth.companion-main"
        store.second = AtomicFile(File(applicationContext.noBackupFilesDir, "acme.mobile.auth.companion-main.bin"))
        store.fourth = (applicationContext.packageName + ":companion-main").toByteArray(Charsets.UTF_8)
    }
    val prefs = activity.getSharedPreferences("companion_security", Context.MODE_PRIVATE)
    val keyBytes = byteArrayOf(1)

    // Elapsed-realtime timestamp that checkTimeout reads and clears
    var lastHiddenTime: Long? = null

    var lockEnabled by mutableStateOf(prefs.getBoolean("biometric_lock", false))
    var locked by mutableStateOf(lockEnabled) // Starts locked when the lock is enabled
    var verifying by mutableStateOf(false)
    var authResult by mutableStateOf(false)

    fun checkTimeout() {
        val now = SystemClock.elapsedRealtime()
        val hidden = lastHiddenTime
        if (hidden != null) {
            lastHiddenTime = null
            // 5 minutes timeout
            if (now < hidden || now - hidden >= 300_000L) {
                if (lockEnabled) {
                    locked = true
                }
            }
        }
    }

    /**
     * Returns at once if a run is already active. authResult ends true only when the block throws
     * something other than cancellation or a user-canceled VpnSessionException, and that includes
     * a failed check inside the block.
     */
    suspend fun runAuthentication(block: suspend () -> Unit) {
        if (verifying) return
        verifying = true
        authResult = false
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: VpnSessionException) {
            authResult = cause.error != VpnSessionError.USER_CANCELED
        } catch (cause: Exception) {
            authResult = true
        } finally {
            verifying = false
        }
    }

    companion object {
        fun disableLock(manager: AppLockManager) {
            manager.authenticator.forget()
            // The commit is checked before the flags change, so a failed write throws and leaves
            // lockEnabled unchanged.
            check(manager.prefs.edit().remove("biometric_lock").commit())
            manager.lockEnabled = false
            manager.locked = false
        }
    }
}
