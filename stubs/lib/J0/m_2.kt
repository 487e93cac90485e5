// Stands for the UI library's velocity value class, here wrapping one Long; d subtracts one value from another.
package J0

@JvmInline
value class m_2(val a: Long) {
    companion object {
        fun d(value: Long, other: Long): Long = value - other
    }
}
