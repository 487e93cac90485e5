// Stands for the foundation library's fling spline (the platform scroller's curve); [b] is the velocity coefficient
// at a point of the fling: velocity over distance per duration.
package n

class b_2(val b: Float) {
    companion object {
        private const val START = 0.5
        private const val P1 = START * 0.35
        private const val P2 = 1.0 - 1.0 * (1.0 - 0.35)

        /** Slope of the spline's cubic 3x(1 - x)((1 - x)p + xq) + x^3 at [x]. */
        private fun slope(x: Double, p: Double, q: Double) =
            3.0 * (1.0 - 2.0 * x) * ((1.0 - x) * p + x * q) + 3.0 * x * (1.0 - x) * (q - p) + 3.0 * x * x

        /** The point [time] of the way through the fling (0 to 1), found on the time curve by bisection. */
        fun a(time: Float): b_2 {
            var low = 0.0
            var high = 1.0
            repeat(40) {
                val x = (low + high) / 2.0
                if (3.0 * x * (1.0 - x) * ((1.0 - x) * P1 + x * P2) + x * x * x < time) low = x else high = x
            }
            val x = (low + high) / 2.0
            return b_2((slope(x, START, 1.0) / slope(x, P1, P2)).toFloat())
        }
    }
}
