// Stands for the foundation library's platform fling friction, handed on to the platform's scroll friction.
package n

import android.view.ViewConfiguration

object g {
    val a: Float = ViewConfiguration.getScrollFriction()
}
