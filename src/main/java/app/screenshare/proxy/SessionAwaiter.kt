/*
 * Suspends on d0 after casting source to o_2, and throws ClassCastException when source is another
 * n_2.
 */
package app.screenshare.proxy

import m2.n_2
import m2.o_2

/**
 * Suspends the caller until [source] has finished waiting.
 */
internal class SessionAwaiter(private val source: n_2) {
    suspend operator fun invoke() {
        (source as o_2).d0()
    }
}
