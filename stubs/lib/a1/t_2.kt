// Stands in for an emoji library's code-point tree node: a child per code point, the rasterizer where a sequence ends.
package a1

class t_2(capacity: Int) {
    private val children = HashMap<Int, t_2>(capacity)

    /** The rasterizer whose code point sequence ends at this node, if any. */
    var data: u_2? = null
        private set

    operator fun get(codePoint: Int): t_2? = children[codePoint]

    /** Puts [rasterizer] under its code points [start] to [end] (inclusive), one level a code point. */
    fun a(rasterizer: u_2, start: Int, end: Int) {
        val child = children.getOrPut(rasterizer.a(start)) { t_2(1) }
        if (end > start) {
            child.a(rasterizer, start + 1, end)
        } else {
            child.data = rasterizer
        }
    }
}
