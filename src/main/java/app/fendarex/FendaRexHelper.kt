/*
 * Selects one of several unrelated behaviours by an integer mode, with each constructor storing
 * the matching object in target and each method casting target back to the type it needs, so
 * calling a method meant for another mode throws ClassCastException. In mode 13 the target is a
 * private SharedPreferences: JSON is encrypted with AES/GCM under a key kept in the Android
 * KeyStore, stored as Base64 ciphertext plus IV, then read back, authenticated, checked by
 * StreamCopier and cleared when unusable. Other modes delegate spring-animation queries, turn
 * keyframes into sorted time tables, run a suspend block as a Flow, build rows of arcs, write
 * tagged values to a Parcel, or correct Reed-Solomon codewords in place over a ZXing GenericGF.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.fendarex

import A.v_2
import C2.k_2
import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.ViewConfiguration
import androidx.collection.MutableIntList
import androidx.collection.MutableIntObjectMap
import com.google.zxing.common.reedsolomon.GenericGF
import com.google.zxing.common.reedsolomon.GenericGFPoly
import com.google.zxing.common.reedsolomon.ReedSolomonException
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Arrays
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import app.session.StreamCopier
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import net.hivetechnology.o20010_06.share.FendaRexActivity
import o.G_2
import o.X_2
import o.Z_2
import o.a0_2
import o.n_2
import o.o_2
import o.p_2
import o.t_2
import o.w_2
import o.x_2
import org.json.JSONException
import org.json.JSONObject
import r.p0_2

/**
 * Multi-purpose object whose behaviour is selected by [mode]; the object it works on is kept in [target].
 * Mode 13 keeps encrypted fast-share state in shared preferences.
 */
class FendaRexHelper : t_2<n_2>, o_2, X_2, Flow<Any?> {
    /**
     * Set once by the constructor and only read by get; every other method relies on target
     * already holding the type it casts to.
     */
    val mode: Int
    /**
     * Holds whatever object the current mode works on; the two-argument constructor is the only
     * way to supply a GenericGF or Parcel for decode and the write methods.
     */
    var target: Any? = null

    constructor(mode: Int) {
        this.mode = mode
    }

    constructor(mode: Int, target: Any?) {
        this.mode = mode
        this.target = target
    }

    /**
     * Opens the private "fast_share" preferences file; all encrypted-JSON and settings methods
     * require this constructor's mode 13 target.
     */
    constructor(activity: FendaRexActivity) {
        mode = 13
        target = activity.getSharedPreferences("fast_share", Context.MODE_PRIVATE)
    }

    constructor(density: J0.b_2) {
        mode = 0
        target = n.d_2(ViewConfiguration.getScrollFriction(), density)
    }

    // Builds one row of arcs per interval between consecutive time points
    constructor(arcModes: IntArray, timePoints: FloatArray, values: Array<FloatArray>) {
        // Rows are built for each gap, so n time points give n - 1 rows, and values must hold n
        // arrays with values[i + 1] giving the end points of row i.
        mode = 1
        val count = timePoints.size - 1
        val arcs = arrayOfNulls<Array<p_2?>>(count)
        // lastFlip persists across intervals so mode 3 keeps alternating; for arcModes [3, 3, 1]
        // the arc modes become 2, 1 and then 1.
        var lastFlip = 1
        var arcMode = 1
        for (i in 0 until count) {
            when (arcModes[i]) {
                0 -> arcMode = 3
                1 -> {
                    lastFlip = 1
                    arcMode = lastFlip
                }
                2 -> {
                    lastFlip = 2
                    arcMode = lastFlip
                }
                3 -> {
                    // alternates between the two directions
                    lastFlip = if (lastFlip != 1) 1 else 2
                    arcMode = lastFlip
                }
                4 -> arcMode = 4
                5 -> arcMode = 5
            }
            val points = values[i]
            // Each arc consumes two consecutive numbers from the start row and the same two from
            // the next row; a row of 4 values gives arcs at k = 0 and k = 2.
            val half = points.size / 2
            val arcCount = points.size % 2 + half
            val row = arrayOfNulls<p_2>(arcCount)
            for (j in 0 until arcCount) {
                val k = j * 2
                val next = values[i + 1]
                row[j] = p_2(arcMode, timePoints[i], timePoints[i + 1], points[k], points[k + 1], next[k], next[k + 1])
            }
            arcs[i] = row
        }
        target = arcs
    }

    constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
        // The stored block is run by collect each time the flow is collected.
        mode = 9
        target = block
    }

    constructor(dampingRatio: Float, stiffness: Float, visibilityThreshold: n_2?) {
        mode = 6
        // Without a visibility threshold the spring is wrapped in a mode 4 helper, so both
        // branches give A2.a_2 an o_2 to drive.
        val animations: o_2 = if (visibilityThreshold != null) {
            k_2(dampingRatio, stiffness, visibilityThreshold)
        } else {
            FendaRexHelper(dampingRatio, stiffness)
        }
        target = A2.a_2(animations)
    }

    constructor(dampingRatio: Float, stiffness: Float) {
        mode = 4
        // get returns this x_2 for mode 4, which is how the mode 6 wrapper built above reaches it.
        target = x_2(dampingRatio, stiffness, 0.01f)
    }

    override fun b(): Boolean {
        // Only the cast matters here: a target that is not A2.a_2 throws, otherwise the result is
        // always false.
        target as A2.a_2
        return false
    }

    /**
     * This and the i, j and m overrides forward unchanged to the A2.a_2 built by the mode 6
     * constructor.
     */
    override fun c(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): Long {
        return (target as A2.a_2).c(initialValue, targetValue, initialVelocity)
    }

    /**
     * The index is not consulted; every index yields the same object held in target.
     */
    override fun get(index: Int): w_2 {
        return when (mode) {
            4 -> target as x_2
            else -> target as w_2
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Wrapping the collector checks that emissions happen in the collecting coroutine's
        // context before they reach the caller.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
        } finally {
            // Runs even if the block throws or is cancelled, so the intercepted continuation held
            // by the safe collector is always released.
            safeCollector.releaseIntercepted()
        }
    }

    override fun i(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        return (target as A2.a_2).i(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun j(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        return (target as A2.a_2).j(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun m(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        return (target as A2.a_2).m(initialValue, targetValue, initialVelocity)
    }

    fun clearEncryptedData() {
        val sharedPrefs = target as SharedPreferences
        // Both keys are removed in one edit so ciphertext and IV are never left half-present by
        // this method.
        val cleared = sharedPrefs.edit()
            .remove(KEY_ENCRYPTED_DATA)
            .remove(KEY_ENCRYPTION_IV)
            .commit()
        // commit is synchronous; a failed write surfaces as IllegalStateException rather than
        // being ignored.
        check(cleared)
    }

    /**
     * Corrects [received] in place, using [twoS] error-correction symbols over the [GenericGF] held in [target].
     */
    @Throws(ReedSolomonException::class)
    fun decode(received: IntArray, twoS: Int) {
        var coefficients = received
        // The precomputed exp and log tables and generatorBase of this field drive every step
        // below, so it must be the field the codeword was encoded with.
        val field = target as GenericGF
        if (received.isEmpty()) {
            throw IllegalArgumentException()
        }
        val length = received.size
        // Drop leading zero coefficients
        if (length > 1 && received[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                coefficients = intArrayOf(0)
            } else {
                val remaining = length - firstNonZero
                coefficients = IntArray(remaining)
                System.arraycopy(received, firstNonZero, coefficients, 0, remaining)
            }
        }
        // Evaluate the received polynomial at successive powers of the generator
        val syndromes = IntArray(twoS)
        var noError = true
        for (i in 0 until twoS) {
            // Evaluates at alpha^(generatorBase + i), one point per check symbol.
            val point = field.expTable[field.generatorBase + i]
            val evaluation: Int
            // At point 0 only the constant term survives; at point 1 every power is 1, so the
            // value is the XOR of all coefficients; otherwise Horner's rule multiplies and XORs
            // coefficient by coefficient.
            if (point == 0) {
                evaluation = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                var sum = 0
                for (coefficient in coefficients) {
                    sum = sum xor coefficient
                }
                evaluation = sum
            } else {
                var result = coefficients[0]
                for (j in 1 until coefficients.size) {
                    result = field.multiply(point, result) xor coefficients[j]
                }
                evaluation = result
            }
            // Syndromes are stored highest-degree first, which is the coefficient order
            // GenericGFPoly expects.
            syndromes[twoS - 1 - i] = evaluation
            if (evaluation != 0) {
                noError = false
            }
        }
        // All syndromes zero means the codeword is consistent and received is left untouched.
        if (noError) {
            return
        }

        val syndrome = GenericGFPoly(field, syndromes)
        val zero = field.zero
        if (twoS < 0) {
            throw IllegalArgumentException()
        }
        val monomialCoefficients = IntArray(twoS + 1)
        monomialCoefficients[0] = 1
        var dividend = syndrome
        // This is x^twoS: a leading 1 followed by twoS zeros; the swap keeps the higher-degree
        // polynomial as dividend.
        var remainder = GenericGFPoly(field, monomialCoefficients)
        if (remainder.degree >= dividend.degree) {
            val swap = remainder
            remainder = dividend
            dividend = swap
        }
        var locator = field.one
        var previousLocator = zero
        // Extended Euclidean algorithm until the remainder degree drops below twoS / 2
        while (remainder.degree >= twoS / 2) {
            if (remainder.isZero) {
                throw ReedSolomonException("r_{i-1} was zero")
            }
            val leadingInverse = field.inverse(remainder.getCoefficient(remainder.degree))
            var quotient = zero
            // Long division: each pass cancels the dividend's leading term by subtracting the
            // remainder scaled by leading ratio and shifted up degreeDiff places, accumulating
            // that monomial in quotient.
            while (dividend.degree >= remainder.degree && !dividend.isZero) {
                val degreeDiff = dividend.degree - remainder.degree
                val scale = field.multiply(dividend.getCoefficient(dividend.degree), leadingInverse)
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val term: GenericGFPoly
                if (scale == 0) {
                    term = zero
                } else {
                    val termCoefficients = IntArray(degreeDiff + 1)
                    termCoefficients[0] = scale
                    term = GenericGFPoly(field, termCoefficients)
                }
                quotient = quotient.addOrSubtract(term)
                val divisorCoefficients = remainder.coefficients
                val divisorField = remainder.field
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val shifted: GenericGFPoly
                if (scale == 0) {
                    shifted = divisorField.zero
                } else {
                    val size = divisorCoefficients.size
                    // Appending degreeDiff trailing zeros to the scaled coefficients multiplies by
                    // x^degreeDiff.
                    val product = IntArray(degreeDiff + size)
                    for (k in 0 until size) {
                        product[k] = divisorField.multiply(divisorCoefficients[k], scale)
                    }
                    shifted = GenericGFPoly(divisorField, product)
                }
                dividend = dividend.addOrSubtract(shifted)
            }
            val quotientField = quotient.field
            if (quotientField != locator.field) {
                throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
            }
            val product: GenericGFPoly
            if (!quotient.isZero && !locator.isZero) {
                val quotientCoefficients = quotient.coefficients
                val locatorCoefficients = locator.coefficients
                val result = IntArray(quotientCoefficients.size + locatorCoefficients.size - 1)
                for (i in quotientCoefficients.indices) {
                    val quotientCoefficient = quotientCoefficients[i]
                    for (j in locatorCoefficients.indices) {
                        result[i + j] = result[i + j] xor quotientField.multiply(quotientCoefficient, locatorCoefficients[j])
                    }
                }
                product = GenericGFPoly(quotientField, result)
            } else {
                product = quotientField.zero
            }
            // New locator = quotient * locator + previous locator; in GF(2^m) addition and
            // subtraction are both XOR.
            val nextLocator = product.addOrSubtract(previousLocator)
            // Each division must leave a remainder of lower degree than the divisor, otherwise the
            // Euclidean loop could never finish.
            if (dividend.degree >= remainder.degree) {
                throw IllegalStateException("Division algorithm failed to reduce polynomial?")
            }
            val newRemainder = dividend
            dividend = remainder
            remainder = newRemainder
            previousLocator = locator
            locator = nextLocator
        }

        val locatorAtZero = locator.getCoefficient(0)
        if (locatorAtZero == 0) {
            throw ReedSolomonException("sigmaTilde(0) was zero")
        }
        // Dividing both polynomials by the locator's constant term normalises the locator to
        // constant term 1 without changing its roots.
        val inverse = field.inverse(locatorAtZero)
        val errorLocator = locator.multiply(inverse)
        val errorEvaluator = remainder.multiply(inverse)

        // Roots of the error locator give the error positions
        val errorCount = errorLocator.degree
        val errorLocations: IntArray
        if (errorCount == 1) {
            // A degree-1 locator normalised to constant 1 has the form 1 + X x, so its x
            // coefficient is the error location directly.
            errorLocations = intArrayOf(errorLocator.getCoefficient(1))
        } else {
            errorLocations = IntArray(errorCount)
            var found = 0
            var i = 1
            // Tries every nonzero field element; each root is the inverse of an error location,
            // and finding fewer roots than the degree means the codeword cannot be corrected.
            while (i < field.size && found < errorCount) {
                if (errorLocator.evaluateAt(i) == 0) {
                    errorLocations[found] = field.inverse(i)
                    found++
                }
                i++
            }
            if (found != errorCount) {
                throw ReedSolomonException("Error locator degree does not match number of roots")
            }
        }

        val locationCount = errorLocations.size
        val errorMagnitudes = IntArray(locationCount)
        for (i in 0 until locationCount) {
            val locationInverse = field.inverse(errorLocations[i])
            var denominator = 1
            for (j in 0 until locationCount) {
                if (i != j) {
                    val term = field.multiply(errorLocations[j], locationInverse)
                    // Choosing term or 1 versus term with bit 0 cleared is term XOR 1, i.e. 1 +
                    // X_j / X_i in the field, multiplied into the product.
                    denominator = field.multiply(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                }
            }
            // Forney's formula: evaluator at X_i inverse divided by the product above gives the
            // error value, with one extra factor of X_i inverse when generatorBase is nonzero.
            errorMagnitudes[i] = field.multiply(errorEvaluator.evaluateAt(locationInverse), field.inverse(denominator))
            if (field.generatorBase != 0) {
                errorMagnitudes[i] = field.multiply(errorMagnitudes[i], locationInverse)
            }
        }

        for (i in errorLocations.indices) {
            val lastIndex = received.size - 1
            val location = errorLocations[i]
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // A location alpha^e marks the coefficient of x^e, counted from the end; with 10
            // received symbols and e = 3 the symbol at index 6 is corrected.
            val position = lastIndex - field.logTable[location]
            if (position < 0) {
                throw ReedSolomonException("Bad error location")
            }
            // XOR with the magnitude cancels the error, so received holds the corrected codeword
            // when the method returns.
            received[position] = received[position] xor errorMagnitudes[i]
        }
    }

    fun writeByte(value: Byte) {
        (target as Parcel).writeByte(value)
    }

    fun writeFloat(value: Float) {
        (target as Parcel).writeFloat(value)
    }

    // Writes a type tag (0, 1 or 2) followed by the float value unless the type is 0
    fun writePackedValue(packed: Long) {
        val type = J0.k_2.b(packed)
        // Only type 0 suppresses the float, so a reader sees either a single byte or a byte
        // followed by a four-byte float.
        val isUnspecified = J0.l_2.a(type, 0L)
        var tag = 0
        if (!isUnspecified) {
            if (J0.l_2.a(type, 4294967296L)) {
                tag = 1
            } else if (J0.l_2.a(type, 8589934592L)) {
                tag = 2
            }
        }
        writeByte(tag.toByte())
        if (!J0.l_2.a(J0.k_2.b(packed), 0L)) {
            writeFloat(J0.k_2.c(packed))
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    fun getSecretKey(): SecretKey {
        // Load the Android KeyStore
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The KeyStore must be loaded before any lookup; null means no input stream or password is
        // used.
        keyStore.load(null)

        // Check if the key exists; if so, return it
        val existingKey = keyStore.getKey(KEY_ALIAS, null)
        // The same alias is reused, so data saved earlier stays decryptable as long as the key
        // remains in the KeyStore.
        if (existingKey is SecretKey) return existingKey

        // Generate a new AES key if it doesn't exist
        val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        // The key is generated inside the KeyStore and only usable for GCM encrypt and decrypt
        // with no padding, which is what the three cipher users request.
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .build()
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    fun getEncryptedJson(): JSONObject? {
        val sharedPrefs = target as SharedPreferences
        val encryptedData = sharedPrefs.getString(KEY_ENCRYPTED_DATA, null)
        val iv = sharedPrefs.getString(KEY_ENCRYPTION_IV, null)

        // An empty store is not an error, so nothing is cleared; a lone data or IV entry is
        // treated as corrupt and both are removed.
        if (encryptedData == null && iv == null) {
            return null
        }
        if (encryptedData == null || iv == null) {
            clearEncryptedData()
            return null
        }

        // Get the secret key
        val secretKey = getSecretKey()

        var jsonObject: JSONObject? = null

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            // Decode the IV
            val decodedIv = Base64.getDecoder().decode(iv)

            val dataBytes = Base64.getDecoder().decode(encryptedData)

            // Initialize the Cipher with GCM mode
            if (decodedIv.isNotEmpty() && dataBytes.size >= 16) {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_LENGTH, decodedIv))

                // Decrypt the data (includes GCM authentication)
                val decryptedBytes = cipher.doFinal(dataBytes)

                // Convert decrypted bytes into JSONObject
                val candidate = JSONObject(String(decryptedBytes))
                // Decrypted JSON that StreamCopier rejects is treated the same as undecryptable
                // data.
                if (StreamCopier.isValid(candidate)) {
                    jsonObject = candidate
                }
            }
        } catch (ignored: IllegalArgumentException) {
        } catch (ignored: BadPaddingException) {
        } catch (ignored: IllegalBlockSizeException) {
        } catch (ignored: InvalidAlgorithmParameterException) {
        } catch (ignored: JSONException) {
        }

        // Any failure path above leaves jsonObject null, so stored state is wiped and the next
        // call returns null early.
        if (jsonObject == null) {
            clearEncryptedData()
        }

        return jsonObject
    }

    fun loadSettings(): JSONObject? {
        val sharedPrefs = target as SharedPreferences
        // Any Throwable, from a missing entry to a failed authentication, yields null; unlike
        // getEncryptedJson, nothing is cleared.
        val settingsJson = try {
            // Load from encrypted shared preferences
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val secretKey = getSecretKey()

            val ivString = sharedPrefs.getString("settings_iv", "")
            val ivBytes = Base64.getDecoder().decode(ivString)
            // The IV must be supplied to the cipher before doFinal, matching the one
            // saveEncryptedJson stored under the same key.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_LENGTH, ivBytes))

            val encryptedData = sharedPrefs.getString("settings_data", "")
            val decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedData))
            JSONObject(String(decryptedBytes))
        } catch (e: Throwable) {
            null
        }

        // Decrypted settings are only returned if StreamCopier accepts them.
        return settingsJson?.takeIf { StreamCopier.isValidSettings(it) }
    }

    // Returns value minus the result the target computes for it
    suspend fun remainingAfter(ignored: Long, value: Long): J0.m_2 {
        val result = (target as p0_2).b(value)
        return J0.m_2(J0.m_2.d(value, result.a))
    }

    fun saveEncryptedJson(dataKey: String, ivKey: String, json: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        // No IV is passed, so the cipher chooses a fresh one for this encryption; it is read back
        // through cipher.iv and saved next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
        val cipherText = cipher.doFinal(json.toString().toByteArray())

        val sharedPrefs = target as SharedPreferences
        // Pairs written here are read by getEncryptedJson only when the keys are "data" and "iv",
        // and by loadSettings only when they are "settings_data" and "settings_iv".
        val committed = sharedPrefs.edit()
            .putString(dataKey, Base64.getEncoder().encodeToString(cipherText))
            .putString(ivKey, Base64.getEncoder().encodeToString(cipher.iv))
            .commit()
        // A failed commit throws IllegalStateException, so callers never assume an unsaved value
        // was stored.
        check(committed)
    }

    // Collects the keyframe times (plus 0 and the duration), converts each value to a vector and sorts the times
    override fun <V : n_2> a(converter: v_2<Any?, V>): a0_2<V> {
        val config = target as G2.p_2
        val keyframes = config.f
        // Capacity is two more than the keyframe count to leave room for time 0 and the duration
        // added below.
        val timestamps = MutableIntList(keyframes._size + 2)
        val infoByTime = MutableIntObjectMap<Z_2<V>>(keyframes._size)
        val keys = keyframes.keys
        val values = keyframes.values
        val metadata = keyframes.metadata
        // Scans groups of eight slots whose metadata is packed one byte per slot in a Long.
        val lastGroup = metadata.size - 2
        if (lastGroup >= 0) {
            var group = 0
            while (true) {
                var slots = metadata[group]
                // Skip groups without any occupied slot
                if ((slots.inv() shl 7) and slots and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                    // For every group before the last this gives 8; for the last group the
                    // expression gives 7, and the scan then stops.
                    val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                    for (slot in 0 until slotCount) {
                        // A low byte below 128 marks an occupied slot; the key is a time and the
                        // value supplies the converted vector and its second field.
                        if ((slots and 0xffL) < 128L) {
                            val index = (group shl 3) + slot
                            val time = keys[index]
                            val element = values[index] as G_2<*>
                            timestamps.add(time)
                            infoByTime.set(time, Z_2(converter.e.invoke(element.a), element.b))
                        }
                        slots = slots shr 8
                    }
                    if (slotCount != 8) {
                        break
                    }
                }
                if (group == lastGroup) {
                    break
                }
                group++
            }
        }
        if (!keyframes.containsKey(0)) {
            // Insert time 0 at the front
            val size = timestamps._size
            // Time 0 is missing, so every existing timestamp shifts one place right and 0 is
            // written first; [250, 500] becomes [0, 250, 500].
            if (size < 0) {
                throw IndexOutOfBoundsException("Index 0 must be in 0.." + timestamps._size)
            }
            timestamps.ensureCapacity(size + 1)
            val content = timestamps.content
            val count = timestamps._size
            if (count != 0) {
                content.copyInto(content, 1, 0, count)
            }
            content[0] = 0
            timestamps._size++
        }
        // The duration config.e is appended when it is not already a keyframe time, so the list
        // runs from 0 to the end.
        if (!keyframes.containsKey(config.e)) {
            timestamps.add(config.e)
        }
        val size = timestamps._size
        if (size != 0) {
            // Keyframes arrive in storage order, not time order, so the used part of the array is
            // sorted; [0, 500, 250, 1000] becomes [0, 250, 500, 1000].
            Arrays.sort(timestamps.content, 0, size)
        }
        return a0_2(timestamps, infoByTime, config.e, o.v_2.b)
    }

    companion object {
        private const val KEY_ALIAS = "ht_fast_share"
        private const val KEY_ENCRYPTED_DATA = "data"
        private const val KEY_ENCRYPTION_IV = "iv"
        /**
         * Tag length in bits; 128 bits is the 16-byte minimum ciphertext length checked in
         * getEncryptedJson.
         */
        private const val GCM_TAG_LENGTH = 128
    }
}
