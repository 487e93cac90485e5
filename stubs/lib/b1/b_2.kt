// Stands in for a flatbuffers table (emoji metadata list or item): a table at position a in the little-endian buffer b.
package b1

import java.nio.ByteBuffer

class b_2(val a: Int, val b: ByteBuffer) {
    /**
     * The offset from [a] of the field at [vtableOffset] (4 for field 0, 6 for field 1, ...), read from the table's
     * vtable, or 0 when the field is absent.
     */
    fun a(vtableOffset: Int): Int {
        val vtable = a - b.getInt(a)
        return if (vtableOffset < b.getShort(vtable)) b.getShort(vtable + vtableOffset).toInt() and 0xFFFF else 0
    }
}
