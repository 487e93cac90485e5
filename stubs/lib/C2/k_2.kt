// Stands for the animation library's vectorized spring animations: one float spring a component, each with that
// component's visibility threshold.
package C2

import o.n_2
import o.o_2
import o.w_2
import o.x_2

class k_2(private val dampingRatio: Float, private val stiffness: Float, private val visibilityThreshold: n_2) : o_2 {
    override fun get(index: Int): w_2 = x_2(dampingRatio, stiffness, visibilityThreshold.a(index))
}
