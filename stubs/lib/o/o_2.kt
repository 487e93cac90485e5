// Stands for the animation library's per-component float animations of a vector.
package o

interface o_2 {
    fun get(index: Int): w_2
}
