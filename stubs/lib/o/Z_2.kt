// Stands for the animation library's vectorized keyframe: the keyframe's vector and its easing.
package o

class Z_2<V : n_2>(val a: V, val b: v_2)
