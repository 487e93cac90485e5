// Stands for the animation library's arc spline segment: an arc mode from one (x, y) point to the next over a time span.
package o

class p_2(
    val mode: Int,
    val startTime: Float,
    val endTime: Float,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
)
