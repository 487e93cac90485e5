// Stands for the animation library's keyframes config: duration [e] in milliseconds and the keyframes [f] by time.
package G2

import androidx.collection.MutableIntObjectMap
import o.G_2

class p_2(val e: Int, val f: MutableIntObjectMap<G_2<*>>)
