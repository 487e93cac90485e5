// Stands in for an HTTP client's queued asynchronous call: run on the dispatcher's executor, it runs the real call,
// tells the callback and frees its slot in the dispatcher.
package G2

import app.session.SessionStore
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/** [e] counts the running calls that share it (one host, say). */
class f_2(@JvmField val f: Call, @JvmField val e: AtomicInteger) : Runnable {
    @JvmField
    val d: Client = f.d

    override fun run() {
        try {
            var error: IOException? = null
            val result =
                try {
                    f.run()
                } catch (failure: IOException) {
                    error = failure
                    null
                }
            d.e.c(error, result)
        } finally {
            d.d.finishAsyncCall(this)
        }
    }

    /** The real call: [work] gives its result; after [h] it fails with that error instead. */
    class Call(@JvmField val d: Client, private val work: () -> Any?) {
        @Volatile
        var failure: IOException? = null
            private set

        fun h(error: IOException) {
            failure = error
        }

        fun run(): Any? {
            failure?.let { throw it }
            return work()
        }
    }

    /** What calls are made through: [d] the dispatcher that runs them, [e] the callback told of each. */
    class Client(@JvmField val d: SessionStore, @JvmField val e: P2.f_2)
}
