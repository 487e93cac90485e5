/*
 * View listeners selected by mode; mode 7, the only one, is a window-insets listener that pads its
 * view by the system bars.
 */
package ui

import android.view.View
import android.view.WindowInsets

class ViewCallbacks(mode: Int) : View.OnApplyWindowInsetsListener {
    init {
        require(mode == 7) { "no view callback for mode $mode" }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return WindowInsets.CONSUMED
    }
}
