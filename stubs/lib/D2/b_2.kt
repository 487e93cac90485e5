// Stands in for an HTTP client's thread factory: threads named name, daemon or not.
package D2

import java.util.concurrent.ThreadFactory

class b_2(private val name: String, private val daemon: Boolean) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name).apply { isDaemon = daemon }
}
