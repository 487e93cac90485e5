// Stands in for an HTTP client's utilities: g_2 is the client's name, which its thread names start with.
package D2

import okhttp3.OkHttpClient

object c_2 {
    @JvmField
    val g_2: String = OkHttpClient::class.java.simpleName.removeSuffix("Client")
}
