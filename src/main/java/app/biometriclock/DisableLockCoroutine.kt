/*
 * Unlocks only when the bytes loaded through the biometric prompt equal keyBytes. On a mismatch
 * the check fails, runAuthentication records the failure and locked stays true, and the intent is
 * handled afterwards.
 */
package app.biometriclock

import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.R

suspend fun disableLockCoroutine(activity: MainActivity) = with(activity) {
    access.runAuthentication {
        check(
            access.authenticator.load(
                activity = access.activity,
                title = access.activity.getString(R.string.biometric_prompt_title),
                cancelLabel = access.activity.getString(android.R.string.cancel)
            ).contentEquals(access.keyBytes)
        )
        access.locked = false
    }
    handleIntent(intent)
}
