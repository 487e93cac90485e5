// Stands for the animation library's merged holder class: an int mode and the object [e] it works on; mode 5 gives
// the one float spec in [e] for every vector component.
package n

import o.o_2
import o.w_2

class f_2(val mode: Int, val e: Any?) : o_2 {
    override fun get(index: Int): w_2 = e as w_2
}
