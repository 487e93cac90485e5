// Stands for a minified androidx.core view helper: setting a window-insets listener, handed on to
// View.setOnApplyWindowInsetsListener.
package X0

import android.view.View

object h_2 {
    fun b(view: View, listener: View.OnApplyWindowInsetsListener) {
        view.setOnApplyWindowInsetsListener(listener)
    }
}
