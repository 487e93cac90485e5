/*
 * Builds a systematic Reed–Solomon codeword over GF(256) for generator bases 0 and 1. It checks
 * that FendaRexHelper.decode leaves an intact word unchanged and repairs three corrupted symbols
 * in place. It also checks that decode throws ReedSolomonException once four more symbols are
 * corrupted.
 */
package app.fendarex

import com.google.zxing.common.reedsolomon.GenericGF
import com.google.zxing.common.reedsolomon.ReedSolomonException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReedSolomonCodecTest {
    @Test
    fun decodeCorrectsUpToHalfTheCheckSymbols() {
        val twoS = 6
        for (base in 0..1) {
            val field = GenericGF(0x011D, 256, base)
            var generator = intArrayOf(1)
            for (i in 0 until twoS) {
                // The roots are consecutive powers of the field's primitive element, starting at
                // the base, so base 1 uses the powers 1 through 6.
                val root = field.expTable[base + i]
                generator = IntArray(generator.size + 1) {
                    // Multiplies the generator by (x + root), with index 0 holding the leading
                    // coefficient; in GF(2^8) adding and subtracting are both xor.
                    generator.getOrElse(it) { 0 } xor field.multiply(generator.getOrElse(it - 1) { 0 }, root)
                }
            }
            val data = intArrayOf(0, 91, 11, 120, 209, 114, 220, 77, 67, 64)
            val codeword = data + IntArray(twoS)
            val work = codeword.copyOf()
            // Runs long division by the monic generator, so work[i] is the quotient term; the
            // remainder left in the last six places becomes the check symbols.
            for (i in data.indices) {
                val scale = work[i]
                for (j in generator.indices) work[i + j] = work[i + j] xor field.multiply(generator[j], scale)
            }
            for (j in data.size until codeword.size) codeword[j] = work[j]
            val helper = FendaRexHelper(0, field)
            val received = codeword.copyOf()
            helper.decode(received, twoS)
            assertArrayEquals(codeword, received)
            intArrayOf(2, 7, 15).forEach { received[it] = received[it] xor 0x5A }
            helper.decode(received, twoS)
            assertArrayEquals(codeword, received)
            intArrayOf(1, 4, 9, 12).forEach { received[it] = received[it] xor 0x33 }
            assertThrows(ReedSolomonException::class.java) { helper.decode(received, twoS) }
        }
    }
}
