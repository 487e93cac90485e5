// Stands in for a coroutine library's job interface: a piece of work that runs and finishes.
package m2

interface n_2
