// Stands for the text toolbar's menu item option (0 copy, 1 paste, 2 cut, 3 select all).
package o

object f_2 {
    /** The menu id of the option: options are numbered as their ids, which also give their order. */
    fun c(option: Int): Int = option
}
