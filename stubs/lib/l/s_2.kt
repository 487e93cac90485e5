// Stands for the collection library's growable int list: content array [a] whose first [b] entries are used.
package l

class s_2(capacity: Int) {
    var a = IntArray(capacity)
    var b = 0

    /** Appends [element]. */
    fun a(element: Int) {
        b(b + 1)
        a[b++] = element
    }

    /** Makes room for at least [capacity] entries, keeping the content. */
    fun b(capacity: Int) {
        if (capacity > a.size) a = a.copyOf(maxOf(capacity, a.size * 3 / 2))
    }
}
