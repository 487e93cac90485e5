// Stands for the UI library's text unit type comparison.
package J0

object l_2 {
    fun a(type: Long, other: Long): Boolean = type == other
}
