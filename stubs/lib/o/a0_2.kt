// Stands for the animation library's vectorized keyframes spec: sorted times, keyframe vectors by time, duration.
package o

class a0_2<V : n_2>(
    val a: l.s_2,
    val b: l.t_2<Z_2<V>>,
    val c: Int,
    val d: v_2,
)
