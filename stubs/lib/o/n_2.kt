// Stands for the animation library's animation vector: a fixed number of float components.
package o

open class n_2(vararg components: Float) {
    private val values = components

    fun a(index: Int): Float = values[index]

    fun b(): Int = values.size

    /** A new vector of the same size, all components 0. */
    fun c(): n_2 = n_2(*FloatArray(values.size))

    fun e(value: Float, index: Int) {
        values[index] = value
    }
}
