package app.biometriclock

import net.hivetechnology.o20010_06.R

/**
 * The unlock step: loads the saved bytes behind the biometric prompt and unlocks when they match.
 */
fun confirmLockBlock(access: AppLockManager): suspend () -> Unit = {
    check(
        access.authenticator.load(
            activity = access.activity,
            title = access.activity.getString(R.string.biometric_prompt_title),
            cancelLabel = access.activity.getString(android.R.string.cancel),
        ).contentEquals(access.keyBytes),
    )
    access.locked = false
}
