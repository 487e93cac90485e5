// Stands for the foundation library's fling calculator: the platform scroller's spline fling from friction and
// screen density.
package n

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

class d_2(friction: Float, density: J0.b_2) {
    /** Friction times the physical deceleration: gravity, inches per metre, pixels per inch, tuning factor 0.84. */
    private val deceleration = friction * 9.80665 * 39.37 * 160.0 * density.density * 0.84

    /** The fling of [velocity] pixels a second: initial velocity, distance in pixels and duration in milliseconds. */
    fun a(velocity: Float): Fling {
        val spline = ln(0.35 * abs(velocity) / deceleration)
        return Fling(
            velocity,
            (deceleration * exp(RATE / (RATE - 1.0) * spline)).toFloat(),
            (1000.0 * exp(spline / (RATE - 1.0))).toLong(),
        )
    }

    class Fling(val a: Float, val b: Float, val c: Long)

    private companion object {
        val RATE = ln(0.78) / ln(0.9)
    }
}
