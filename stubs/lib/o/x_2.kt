// Stands for the animation library's float spring spec: a damped spring of mass 1 moving a value to its target.
package o

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

class x_2(dampingRatio: Float, stiffness: Float, private val visibilityThreshold: Float) : w_2 {
    private val zeta = dampingRatio.toDouble()
    private val omega = sqrt(stiffness.toDouble())

    /**
     * Displacement from the target and velocity after [t] seconds, from displacement [x0] and velocity [v0];
     * with [envelope] the bound the displacement stays under from then on instead.
     */
    private fun motion(t: Double, x0: Double, v0: Double, envelope: Boolean = false): DoubleArray {
        if (zeta < 1.0) {
            val damped = omega * sqrt(1.0 - zeta * zeta)
            val b = (v0 + zeta * omega * x0) / damped
            val decay = exp(-zeta * omega * t)
            if (envelope) return doubleArrayOf(hypot(x0, b) * decay)
            val x = decay * (x0 * cos(damped * t) + b * sin(damped * t))
            return doubleArrayOf(x, -zeta * omega * x + decay * damped * (b * cos(damped * t) - x0 * sin(damped * t)))
        }
        if (zeta == 1.0) {
            val b = v0 + omega * x0
            val decay = exp(-omega * t)
            if (envelope) return doubleArrayOf((abs(x0) + abs(b) * t) * decay)
            return doubleArrayOf((x0 + b * t) * decay, (b - omega * (x0 + b * t)) * decay)
        }
        val root = omega * sqrt(zeta * zeta - 1.0)
        val slow = -zeta * omega + root
        val fast = -zeta * omega - root
        val c2 = (v0 - slow * x0) / (fast - slow)
        val c1 = x0 - c2
        if (envelope) return doubleArrayOf((abs(c1) + abs(c2)) * exp(slow * t))
        return doubleArrayOf(c1 * exp(slow * t) + c2 * exp(fast * t), slow * c1 * exp(slow * t) + fast * c2 * exp(fast * t))
    }

    private fun at(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float) =
        motion(playTimeNanos / 1e9, (initialValue - targetValue).toDouble(), initialVelocity.toDouble())

    override fun d(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        targetValue + at(playTimeNanos, initialValue, targetValue, initialVelocity)[0].toFloat()

    override fun e(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        at(playTimeNanos, initialValue, targetValue, initialVelocity)[1].toFloat()

    /** Whole milliseconds, in nanoseconds, after which the value stays within the visibility threshold of the target. */
    override fun f(initialValue: Float, targetValue: Float, initialVelocity: Float): Long {
        val x0 = (initialValue - targetValue).toDouble()
        val v0 = initialVelocity.toDouble()
        val threshold = visibilityThreshold.toDouble()
        if (zeta == 1.0) {
            // This bound rises before it falls: step on by milliseconds until it is below the threshold and falling.
            var millis = 0L
            while (motion(millis / 1000.0, x0, v0, true)[0] > threshold ||
                motion((millis + 1) / 1000.0, x0, v0, true)[0] > motion(millis / 1000.0, x0, v0, true)[0]
            ) {
                millis++
            }
            return millis * 1_000_000L
        }
        // The other bounds fall exponentially: solve for the time they reach the threshold.
        val rate = if (zeta < 1.0) zeta * omega else zeta * omega - omega * sqrt(zeta * zeta - 1.0)
        val seconds = maxOf(0.0, ln(motion(0.0, x0, v0, true)[0] / threshold) / rate)
        return (ceil(seconds * 1000.0) * 1e6).toLong()
    }

    override fun n(initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        e(f(initialValue, targetValue, initialVelocity), initialValue, targetValue, initialVelocity)
}
