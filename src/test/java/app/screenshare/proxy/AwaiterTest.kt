/*
 * Checks that invoking SessionAwaiter and ServiceAwaiter on an o_2 stays suspended, past one
 * yield(), until finish() is called. It also checks that SessionAwaiter given another n_2 fails
 * with ClassCastException.
 */
package app.screenshare.proxy

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import m2.n_2
import m2.o_2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class AwaiterTest {
    @Test
    fun awaitersSuspendUntilTheSourceFinishes() = runBlocking<Unit> {
        val source = o_2()
        val waits = listOf(async { SessionAwaiter(source)() }, async { ServiceAwaiter(source)() })
        yield()
        assertFalse(waits.any { it.isCompleted })
        source.finish()
        waits.awaitAll()
        assertThrows(ClassCastException::class.java) { runBlocking { SessionAwaiter(object : n_2 {})() } }
    }
}
