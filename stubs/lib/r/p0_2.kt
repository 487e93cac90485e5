// Stands for the UI library's nested scroll connection: given what is left, it returns what it consumed.
package r

interface p0_2 {
    suspend fun b(value: Long): J0.m_2
}
