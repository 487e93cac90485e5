// Stands for the animation library's vectorized keyframes spec: sorted times, keyframe vectors by time, duration.
package o

import androidx.collection.MutableIntList
import androidx.collection.MutableIntObjectMap

class a0_2<V : n_2>(
    val a: MutableIntList,
    val b: MutableIntObjectMap<Z_2<V>>,
    val c: Int,
    val d: v_2,
)
