// Stands for the animation library's float animation spec (one dimension).
package o

interface w_2 {
    /** Value at the play time. */
    fun d(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float

    /** Velocity at the play time. */
    fun e(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float

    /** Duration in nanoseconds. */
    fun f(initialValue: Float, targetValue: Float, initialVelocity: Float): Long

    /** Velocity at the end. */
    fun n(initialValue: Float, targetValue: Float, initialVelocity: Float): Float
}
