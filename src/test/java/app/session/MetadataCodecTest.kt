/*
 * Builds a FlatBuffers metadata list and checks that the SessionStore constructor taking a
 * Typeface turns it into a char array and a t_2 tree keyed by code point, whose end nodes hold
 * each item's list index.
 */
package app.session

import a1.t_2
import android.graphics.Typeface
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataCodecTest {
    // Each item is its id, then its code points.
    private fun list(vararg items: IntArray): b1.b_2 {
        val fb = FlatBufferBuilder()
        val tables = items.map { item ->
            var points = 0
            if (item.size > 1) {
                // FlatBuffers writes back to front, so the code points after the id are added in
                // reverse, as 4-byte ints with 4-byte alignment.
                fb.startVector(4, item.size - 1, 4)
                item.drop(1).reversed().forEach { fb.addInt(it) }
                points = fb.endVector()
            }
            fb.startTable(7)
            fb.addInt(0, item[0], 0)
            fb.addOffset(6, points, 0)
            fb.endTable()
        }
        val vector = fb.createVectorOfTables(tables.toIntArray())
        fb.startTable(2)
        fb.addOffset(1, vector, 0)
        fb.finish(fb.endTable())
        val bb = fb.dataBuffer()
        // The buffer begins with the root table's offset, counted from that start.
        return b1.b_2(bb.position() + bb.getInt(bb.position()), bb)
    }

    @Test
    fun readsMetadataListIntoCharsAndTree() {
        val store = SessionStore(Typeface.DEFAULT, list(intArrayOf(0x1F600, 0x1F600), intArrayOf(0x23, 0x23, 0x20E3)))
        // Each item takes two chars: 0x1F600 becomes its surrogate pair, and 0x23 becomes '#'
        // followed by a zero.
        assertArrayEquals(charArrayOf('\uD83D', '\uDE00', '#', '\u0000'), store.second as CharArray)
        val root = store.third as t_2
        assertEquals(0, root[0x1F600]!!.data!!.index)
        assertNull(root[0x23]!!.data)
        assertEquals(1, root[0x23]!![0x20E3]!!.data!!.index)
        // An item with no code points is rejected.
        assertThrows(IllegalArgumentException::class.java) { SessionStore(Typeface.DEFAULT, list(intArrayOf(0x41))) }
    }
}
