// Stands in for an emoji library's glyph rasterizer: entry index of the metadata list held in the store's first slot.
package a1

import app.session.SessionStore
import b1.b_2

class u_2(private val store: SessionStore, val index: Int) {
    /** The item table of this entry: element [index] of the list's vector of tables (vtable offset 6). */
    fun b(): b_2 {
        val list = store.first as b_2
        return b_2(indirect(list, 6, index), list.b)
    }

    /** Code point [i] of the item's code point vector (vtable offset 16). */
    fun a(i: Int): Int {
        val item = b()
        return item.b.getInt(element(item, 16, i))
    }

    private fun element(table: b_2, vtableOffset: Int, i: Int): Int {
        val field = table.a + table.a(vtableOffset)
        // The field holds the vector's relative offset; the vector starts with its length.
        return field + table.b.getInt(field) + 4 + i * 4
    }

    private fun indirect(table: b_2, vtableOffset: Int, i: Int): Int {
        val element = element(table, vtableOffset, i)
        return element + table.b.getInt(element)
    }
}
