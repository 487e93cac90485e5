// Stands for the animation library's vectorized animation spec: values, velocities and duration over whole vectors.
package o

interface X_2 {
    /** Whether the animation never ends; a finite spec keeps this default. */
    fun b(): Boolean = false

    /** Duration in nanoseconds. */
    fun c(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): Long

    /** Velocity at the play time. */
    fun i(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2

    /** Value at the play time. */
    fun j(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2

    /** Velocity at the end. */
    fun m(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2
}
