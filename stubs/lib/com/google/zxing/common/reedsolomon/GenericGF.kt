// Stands in for ZXing's GenericGF: the field GF(2^m) made from a primitive polynomial, with the members RS decoding reads.
package com.google.zxing.common.reedsolomon

/**
 * [size] is 2^m; [primitive] is the field's primitive polynomial as bits (x^m included); syndromes are taken at
 * alpha^[generatorBase], alpha^(generatorBase + 1), ...
 */
class GenericGF(primitive: Int, val size: Int, val generatorBase: Int) {
    /** expTable[i] is alpha^i, with alpha = x. */
    val expTable = IntArray(size)

    /** logTable[a] is i with alpha^i = a, for a nonzero a. */
    val logTable = IntArray(size)
    val zero: GenericGFPoly
    val one: GenericGFPoly

    init {
        var power = 1
        for (i in 0 until size) {
            expTable[i] = power
            // Multiplying by x; a carry into x^m is reduced by the primitive polynomial.
            power = power shl 1
            if (power >= size) {
                power = power xor primitive
            }
        }
        for (i in 0 until size - 1) {
            logTable[expTable[i]] = i
        }
        zero = GenericGFPoly(this, intArrayOf(0))
        one = GenericGFPoly(this, intArrayOf(1))
    }

    fun multiply(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else expTable[(logTable[a] + logTable[b]) % (size - 1)]

    fun inverse(a: Int): Int {
        if (a == 0) {
            throw ArithmeticException("0 has no inverse")
        }
        return expTable[size - 1 - logTable[a]]
    }
}
