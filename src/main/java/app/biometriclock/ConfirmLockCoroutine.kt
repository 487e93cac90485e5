/*
 * Runs confirmLockBlock under runAuthentication, then handles the current intent unless the run
 * was cancelled.
 */
package app.biometriclock

import net.hivetechnology.o20010_06.MainActivity

suspend fun confirmLockCoroutine(activity: MainActivity) = with(activity) {
    access.runAuthentication(confirmLockBlock(access))
    handleIntent(intent)
}
