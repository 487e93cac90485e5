// Stands in for ZXing's GenericGFPoly: a polynomial over a GenericGF, coefficients highest degree first.
package com.google.zxing.common.reedsolomon

/** Leading zero coefficients are dropped; the zero polynomial keeps the single coefficient 0. */
class GenericGFPoly(val field: GenericGF, coefficients: IntArray) {
    val coefficients: IntArray =
        coefficients.indexOfFirst { it != 0 }.let { first ->
            if (first < 0) intArrayOf(0) else coefficients.copyOfRange(first, coefficients.size)
        }

    val degree: Int
        get() = coefficients.size - 1

    val isZero: Boolean
        get() = coefficients[0] == 0

    /** The coefficient of x^[degree]. */
    fun getCoefficient(degree: Int): Int = coefficients[coefficients.size - 1 - degree]

    /** Sum and difference are the same in GF(2^m): coefficients of equal degree are XORed. */
    fun addOrSubtract(other: GenericGFPoly): GenericGFPoly {
        val longer = if (coefficients.size >= other.coefficients.size) coefficients else other.coefficients
        val shorter = if (longer === coefficients) other.coefficients else coefficients
        val sum = longer.copyOf()
        val shift = longer.size - shorter.size
        for (i in shorter.indices) {
            sum[shift + i] = sum[shift + i] xor shorter[i]
        }
        return GenericGFPoly(field, sum)
    }

    fun multiply(scalar: Int): GenericGFPoly =
        GenericGFPoly(field, IntArray(coefficients.size) { field.multiply(coefficients[it], scalar) })

    /** Horner's rule at [a]. */
    fun evaluateAt(a: Int): Int {
        var result = 0
        for (coefficient in coefficients) {
            result = field.multiply(result, a) xor coefficient
        }
        return result
    }
}
