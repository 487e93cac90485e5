/*
 * Same suspension as SessionAwaiter, but source is already o_2, so no cast can fail.
 */
package app.screenshare.proxy

import m2.o_2

/**
 * Suspends the caller until [source] has finished waiting.
 */
internal class ServiceAwaiter(private val source: o_2) {
    suspend operator fun invoke() {
        source.d0()
    }
}
