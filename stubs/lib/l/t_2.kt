// Stands for the collection library's int-keyed open-addressing map. Slot i has key b[i] and value c[i]; its state
// is byte i % 8 of metadata long a[i / 8]: below 128 when occupied, EMPTY otherwise. The slots fill all but the last
// byte of the groups before the last long; that byte is a sentinel, and the last long an empty group.
package l

class t_2<T>(capacity: Int) {
    var a = LongArray(0)
        private set
    var b = IntArray(0)
        private set
    var c = arrayOfNulls<Any?>(0)
        private set
    var e = 0
        private set

    init {
        var groups = 1
        while ((groups * 8 - 1) * 7 / 8 <= capacity) groups *= 2
        allocate(groups)
    }

    private fun allocate(groups: Int) {
        a = LongArray(groups + 1) { EMPTY_GROUP }
        a[groups - 1] = a[groups - 1] or (0xFFL shl 56)
        b = IntArray(groups * 8 - 1)
        c = arrayOfNulls(b.size)
        e = 0
    }

    private fun occupied(slot: Int) = (a[slot shr 3] ushr ((slot and 7) * 8) and 0xFFL) < 128L

    /** The slot holding [key], or the empty slot where it would go (one is always left empty). */
    private fun slotOf(key: Int): Int {
        var slot = Math.floorMod(key * -0x61c88647, b.size)
        while (occupied(slot) && b[slot] != key) slot = (slot + 1) % b.size
        return slot
    }

    /** Whether [key] is present. */
    fun b(key: Int): Boolean = occupied(slotOf(key))

    /** Sets the value of [key]. */
    fun i(key: Int, value: T) {
        var slot = slotOf(key)
        if (!occupied(slot)) {
            if (e + 1 > b.size * 7 / 8) {
                val keys = b
                val values = c
                val used = (keys.indices).filter { occupied(it) }
                allocate((a.size - 1) * 2)
                for (old in used) {
                    @Suppress("UNCHECKED_CAST")
                    i(keys[old], values[old] as T)
                }
                slot = slotOf(key)
            }
            a[slot shr 3] = a[slot shr 3] and (0xFFL shl ((slot and 7) * 8)).inv() or ((key and 0x7F).toLong() shl ((slot and 7) * 8))
            b[slot] = key
            e++
        }
        c[slot] = value
    }

    private companion object {
        /** Eight EMPTY (0x80) bytes. */
        const val EMPTY_GROUP = -0x7f7f7f7f7f7f7f80L
    }
}
