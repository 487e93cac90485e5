// Stands for the animation library's duration-based animation spec of values of type T, vectorized by a converter.
package o

interface t_2<T> {
    fun <V : n_2> a(converter: A.v_2<Any?, V>): a0_2<V>
}
