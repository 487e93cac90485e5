/*
 * Robolectric tests that pin the numbers produced by the o, C2, G2, J0 and related types, reached
 * through SessionStore and FendaRexHelper. assertSettles feeds one spec the same three value pairs
 * and checks its results at time 0 and at and after the end time it returns. The other tests check
 * a time table built from keyframes, arc rows, a flow built from a block, packed values written to
 * a Parcel, decay velocity and menu items.
 */
package app.fendarex

import android.os.Parcel
import android.view.View
import android.widget.PopupMenu
import app.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import androidx.collection.MutableIntObjectMap
import o.G_2
import o.X_2
import o.n_2
import o.p_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnimationModesTest {
    /**
     * Index 1 starts at 100 with speed 300 and must end near -20; index 0 starts at 0 with speed 0
     * and must end near 50.
     */
    private val from = n_2(0f, 100f)
    private val to = n_2(50f, -20f)
    private val speed = n_2(0f, 300f)

    // Starts at the initial value and velocity, and stays within the threshold of the target from the reported end.
    private fun assertSettles(spec: X_2, threshold: Float): Long {
        val end = spec.c(from, to, speed)
        assertEquals(100f, spec.j(0, from, to, speed).a(1), 1e-3f)
        assertEquals(300f, spec.i(0, from, to, speed).a(1), 1e-3f)
        // Checked at the returned end, 7,000,000 after it and at twice it, so the value must stay
        // within the threshold once it gets there.
        for (time in listOf(end, end + 7_000_000, end * 2)) {
            assertEquals(50f, spec.j(time, from, to, speed).a(0), threshold)
            assertEquals(-20f, spec.j(time, from, to, speed).a(1), threshold)
        }
        // m is only required to give index 1 near 0, with a tolerance 100 times the threshold.
        assertEquals(0f, spec.m(from, to, speed).a(1), threshold * 100)
        return end
    }

    @Test
    fun springsSettleAtTheirTargetWithinTheReportedDuration() {
        val spring = o.x_2(1f, 400f, 0.01f)
        val end = assertSettles(SessionStore(spring), 0.01f)
        // The returned end is the larger of spring.f for the two index pairs, (0, 50, 0) and (100,
        // -20, 300).
        assertEquals(maxOf(spring.f(0f, 50f, 0f), spring.f(100f, -20f, 300f)), end)
        // Critically damped: the value is still outside the threshold a millisecond before the end.
        assertTrue(Math.abs(spring.d(end - 1_000_000, 100f, -20f, 300f) + 20f) > 0.01f)
        assertSettles(SessionStore(C2.k_2(0.3f, 1500f, n_2(0.5f, 0.5f))), 0.5f)
        assertSettles(FendaRexHelper(0.5f, 200f, null), 0.01f)
        assertSettles(FendaRexHelper(2f, 50f, n_2(0.1f, 0.1f)), 0.1f)
    }

    @Test
    fun keyframesBecomeASortedTimeTable() {
        for (bounds in listOf(emptyList(), listOf(0, 1000))) {
            val frames = MutableIntObjectMap<G_2<*>>(0)
            // Eight keyframes are inserted out of order, first without and then with entries at 0
            // and 1000; each value is its time divided by 10, so time 250 carries 25.
            for (time in listOf(500, 250, 900, 100, 700, 300, 50, 800) + bounds) frames.set(time, G_2(time / 10f, o.v_2.b))
            val spec = FendaRexHelper(0, G2.p_2(1000, frames)).a(A.v_2<Any?, n_2> { n_2(it as Float, 1f) })
            val times = intArrayOf(0, 50, 100, 250, 300, 500, 700, 800, 900, 1000)
            // spec.a lists the times in ascending order and includes 0 and 1000 in both rounds,
            // while spec.b holds only the inserted frames: 8, or 10 with the bounds.
            assertArrayEquals(times, IntArray(spec.a.size, spec.a::get))
            assertEquals(8 + bounds.size, spec.b.size)
            assertEquals(25f, spec.b[250]!!.a.a(0))
        }
    }

    @Test
    fun arcRowsFollowTheArcModes() {
        // values[i] is (i, 2i), so row 1 runs from time 1 to 2 and from point (1, 2) to (2, 4).
        val values = Array(4) { floatArrayOf(it.toFloat(), it * 2f) }
        @Suppress("UNCHECKED_CAST")
        val rows = FendaRexHelper(intArrayOf(3, 3, 1), floatArrayOf(0f, 1f, 2f, 3f), values).target as Array<Array<p_2>>
        // Modes 3, 3, 1 give three rows of one entry each, with modes 2, 1, 1.
        assertEquals(listOf(2, 1, 1), rows.map { it.single().mode })
        rows[1].single().run { assertEquals(listOf(1f, 2f, 1f, 2f, 2f, 4f), listOf(startTime, endTime, startX, startY, endX, endY)) }
    }

    @Test
    fun blockRunsAsAFlowInItsCollectorsContext() {
        // Emissions reach the collector in order; emitting from another dispatcher makes
        // collection throw IllegalStateException.
        assertEquals(listOf(1, 2), runBlocking { FendaRexHelper { emit(1); emit(2) }.toList() })
        val elsewhere = FendaRexHelper { withContext(Dispatchers.Default) { emit(3) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { elsewhere.collect {} } }
    }

    @Test
    fun packedValuesAndRemainders() {
        val parcel = Parcel.obtain()
        val writer = FendaRexHelper(0, parcel)
        // The first value, with no high bits, writes a single 0 byte; the next two write their
        // high part (1, then 2) as a byte followed by the low 32 bits as a float.
        writer.writePackedValue(0x7FC00000L)
        writer.writePackedValue(0x100000000L or 1.5f.toRawBits().toLong())
        writer.writePackedValue(0x200000000L or 0.25f.toRawBits().toLong())
        parcel.setDataPosition(0)
        assertEquals(listOf<Any>(0.toByte(), 1.toByte(), 1.5f, 2.toByte(), 0.25f), listOf(parcel.readByte(), parcel.readByte(), parcel.readFloat(), parcel.readByte(), parcel.readFloat()))
        // Nothing beyond those five values is written.
        assertEquals(0, parcel.dataAvail())
        val consumer = object : r.p0_2 {
            override suspend fun b(value: Long) = J0.m_2(value / 4)
        }
        assertEquals(J0.m_2(75), runBlocking { FendaRexHelper(0, consumer).remainingAfter(0, 100) })
    }

    @Test
    fun decayVelocityFallsFromTheFlingVelocityToZero() {
        val fling = FendaRexHelper(J0.b_2(2f)).target as n.d_2
        val store = SessionStore(n.f_2(0, fling))
        // velocityAt takes nanoseconds, so millis * 1_000_000 is the fling's end and millis *
        // 500_000 its midpoint: velocity starts within 40 of -4000, is still negative halfway and
        // is within 0.5 of 0 at the end.
        val millis = fling.a(-4000f).c
        fun velocityAt(nanos: Long) = store.decayVelocityFromNanos(nanos, n_2(0f), n_2(-4000f)).a(0)
        assertEquals(-4000f, velocityAt(0), 40f)
        assertTrue(velocityAt(millis * 500_000) in -4000f..-1f)
        assertEquals(0f, velocityAt(millis * 1_000_000), 0.5f)
    }

    @Test
    fun menuItemsTakeIdOrderAndSystemTitle() {
        val app = RuntimeEnvironment.getApplication()
        val menu = PopupMenu(app, View(app)).menu
        val callback = object : c2.a_2 {}
        // Item 2 is added directly and item 1 twice through addOrRemoveMenuItem, yet the menu
        // holds one item 1, so the repeat adds no duplicate; items take their id as order and show
        // Paste and Cut.
        SessionStore.addMenuItem(2, menu)
        SessionStore.addOrRemoveMenuItem(menu, 1, callback)
        SessionStore.addOrRemoveMenuItem(menu, 1, callback)
        val items = (0 until menu.size()).map { menu.getItem(it) }
        assertEquals(listOf("1 1 Paste", "2 2 Cut"), items.map { "${it.itemId} ${it.order} ${it.title}" })
        // A null callback removes item 1, and id 4 has no branch, so addMenuItem throws
        // NoWhenBranchMatchedException.
        SessionStore.addOrRemoveMenuItem(menu, 1, null)
        assertNull(menu.findItem(1))
        assertThrows(NoWhenBranchMatchedException::class.java) { SessionStore.addMenuItem(4, menu) }
    }
}
