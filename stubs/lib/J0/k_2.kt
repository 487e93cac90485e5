// Stands for the UI library's packed text unit: unit type in bits 32-39 (0 unspecified, 1 sp, 2 em), float value in
// the low 32 bits.
package J0

object k_2 {
    /** The packed unit type, still in its bits. */
    fun b(packed: Long): Long = packed and 0xFF00000000L

    /** The float value. */
    fun c(packed: Long): Float = Float.fromBits(packed.toInt())
}
