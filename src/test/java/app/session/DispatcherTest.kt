/*
 * Checks that SessionStore.dispatchReadyCalls moves f_2 calls from the ready deque to the running
 * one and runs them on the ExecutorService in first. It does this within a total limit and a limit
 * per shared AtomicInteger, and reports a call it cannot start as an InterruptedIOException.
 */
package app.session

import G2.f_2
import java.io.IOException
import java.io.InterruptedIOException
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DispatcherTest {
    @Test
    fun runsWithinLimitsQueuesTheRestAndReportsRejection() {
        val ready = ArrayDeque<Any?>()
        val running = ArrayDeque<Any?>()
        val store = SessionStore().apply { second = ready; third = running; fourth = ArrayDeque<Any?>() }
        val gate = CountDownLatch(1)
        val done = CountDownLatch(70)
        val client = f_2.Client(store) { error, result -> if (error == null && result == "ok") done.countDown() }
        val shared = AtomicInteger()
        repeat(70) { ready.add(f_2(f_2.Call(client) { gate.await(); "ok" }, if (it < 6) shared else AtomicInteger())) }
        store.dispatchReadyCalls()
        // Of 70 calls, 64 run; the first six share one counter, which stops at 5, so one of them
        // and five others wait.
        assertEquals(listOf(64, 6, 5), listOf(running.size, ready.size, shared.get()))
        gate.countDown()
        // Each finished call lets a waiting one start, so all 70 report "ok".
        assertTrue(done.await(10, SECONDS))
        (store.first as ExecutorService).run { shutdown(); awaitTermination(10, SECONDS) }
        assertEquals(listOf(0, 0), listOf(running.size, shared.get()))

        var told: IOException? = null
        val call = f_2.Call(f_2.Client(store) { error, _ -> told = error }) { "ok" }
        ready.add(f_2(call, shared))
        // The executor is shut down, so this call is rejected: the client hears an
        // InterruptedIOException and the counts stay at zero.
        store.dispatchReadyCalls()
        assertTrue(told is InterruptedIOException)
        assertSame(told, call.failure)
        assertEquals(listOf(0, 0), listOf(running.size, shared.get()))
        assertThrows(AssertionError::class.java) { store.finishCall(running, call) }
    }
}
