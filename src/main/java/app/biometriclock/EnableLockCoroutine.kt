/*
 * Toggles the lock unless the app is currently locked. An enabled lock is removed through
 * disableLock; otherwise the store is reset and saved through the prompt before the preference is
 * committed.
 */
package app.biometriclock

import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.R

suspend fun enableLockCoroutine(activity: MainActivity) {
    with(activity) {
    access.runAuthentication {
        if (access.locked) {
            return@runAuthentication
        }
        if (access.lockEnabled) {
            AppLockManager.disableLock(manager = access)
        } else {
            access.authenticator.forget()
            access.authenticator.save(
                activity = access.activity,
                accepted = access.keyBytes,
                title = access.activity.getString(R.string.biometric_prompt_title),
                cancelLabel = access.activity.getString(android.R.string.cancel)
            )
            // Reached only if save returned without throwing, so the flag is not persisted without
            // a completed save.
            check(access.prefs.edit().putBoolean("biometric_lock", true).commit())
            access.lockEnabled = true
        }
    }
}
}
