// Stands in for an HTTP client's response callback: told once per call, with its failure or its result.
package P2

import java.io.IOException

fun interface f_2 {
    fun c(error: IOException?, result: Any?)
}
