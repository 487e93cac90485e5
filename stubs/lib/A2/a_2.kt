// Stands for the animation library's vectorized float animation spec: each vector component runs its own float
// animation from [animations].
package A2

import o.X_2
import o.n_2
import o.o_2

class a_2(private val animations: o_2) : X_2 {
    private fun each(like: n_2, component: (Int) -> Float): n_2 =
        like.c().also { vector -> for (index in 0 until vector.b()) vector.e(component(index), index) }

    override fun c(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): Long =
        (0 until initialValue.b()).maxOfOrNull {
            animations.get(it).f(initialValue.a(it), targetValue.a(it), initialVelocity.a(it))
        } ?: 0L

    override fun i(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 =
        each(initialVelocity) {
            animations.get(it).e(playTimeNanos, initialValue.a(it), targetValue.a(it), initialVelocity.a(it))
        }

    override fun j(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 =
        each(initialValue) {
            animations.get(it).d(playTimeNanos, initialValue.a(it), targetValue.a(it), initialVelocity.a(it))
        }

    override fun m(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 =
        each(initialVelocity) { animations.get(it).n(initialValue.a(it), targetValue.a(it), initialVelocity.a(it)) }
}
