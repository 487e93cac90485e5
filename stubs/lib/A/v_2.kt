// Stands for the animation library's two-way converter; only the value-to-vector direction [e] is used.
package A

import o.n_2

class v_2<T, V : n_2>(val e: (T) -> V)
