// Stands for the animation library's keyframe entry: a value and the easing that starts at it.
package o

class G_2<T>(val a: T, val b: v_2)
