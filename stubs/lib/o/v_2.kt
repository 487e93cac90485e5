// Stands for the animation library's easing: maps a time fraction to a progress fraction.
package o

fun interface v_2 {
    fun a(fraction: Float): Float

    companion object {
        /** Linear easing, the default. */
        val b = v_2 { it }
    }
}
