// Stands in for a coroutine library's job: d0 suspends until finish is called.
package m2

import kotlinx.coroutines.Job

open class o_2 : n_2 {
    private val done = Job()

    fun finish() {
        done.complete()
    }

    suspend fun d0() {
        done.join()
    }
}
