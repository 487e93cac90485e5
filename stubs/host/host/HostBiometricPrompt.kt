/*
 * Host stand-in for the system biometric prompt (a Robolectric shadow of BiometricPrompt): a prompt
 * stays open until the host answers it. succeed() hands the CryptoObject that was passed in back to
 * the callback, as the system does once the keystore has unlocked it; fail(code) reports an error
 * such as a cancel or a lockout. Cancelling the prompt's signal closes it.
 */
package host

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(BiometricPrompt::class)
class HostBiometricPrompt {
    private class Open(
        val crypto: BiometricPrompt.CryptoObject,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val prompt = Open(crypto, executor, callback)
        open = prompt
        cancel.setOnCancelListener { if (open === prompt) open = null }
    }

    companion object {
        private var open: Open? = null

        /** True while a prompt waits for an answer. */
        @JvmStatic
        val isOpen get() = open != null

        @JvmStatic
        fun succeed() {
            val prompt = close()
            prompt.executor.execute {
                prompt.callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(prompt.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                )
            }
        }

        @JvmStatic
        fun fail(errorCode: Int) {
            val prompt = close()
            prompt.executor.execute { prompt.callback.onAuthenticationError(errorCode, "error $errorCode") }
        }

        private fun close() = checkNotNull(open) { "No biometric prompt is open" }.also { open = null }

        @Resetter
        @JvmStatic
        fun reset() {
            open = null
        }
    }
}
