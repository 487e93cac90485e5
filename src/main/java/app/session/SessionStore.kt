/*
 * Keeps a VPN session on disk in encrypted form, and also carries animation, menu, glyph-metadata
 * and call-dispatch helpers, all sharing four untyped slots whose meaning depends on the
 * constructor used. With the ContextWrapper constructor the slots hold preferences, an AtomicFile
 * in the no-backup directory, the Android keystore and a pending-removal marker file, and the
 * session methods read them back by casting. save and load route a keystore AES-GCM cipher through
 * authenticate, so each use needs a biometric prompt. writeSession and readSession use a key that
 * needs no user presence, guarded by the marker that clearSession sets first and clears last. The
 * X_2 overrides and the dispatch methods lazily fill the same slots with reusable vectors, a
 * thread pool and call queues.
 */
package app.session

import a1.t_2
import a1.u_2
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.AtomicFile
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import app.vpn.VpnSessionError
import app.vpn.VpnSessionException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import model.VpnSession
import net.hivetechnology.o20010_06.MainActivity
import o.X_2
import o.n_2
import o.o_2
import o.w_2
import okhttp3.internal.threadFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * Each method casts the slots to the type it expects, so a method only works on an instance whose
 * constructor or earlier calls put that type there; any other content fails the cast with
 * ClassCastException.
 */
class SessionStore : X_2 {
    /**
     * Holds the preferences, the o_2 animations, the metadata list or the lazily built thread
     * pool, depending on how the instance was set up.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds the session AtomicFile, the glyph char array, the cached value vector or the
     * ready-call queue.
     */
    @JvmField
    var second: Any? = null

    /**
     * Holds the keystore, the t_2 root, the cached velocity vector or the running-call deque;
     * save, load, forget and createKey read it as the key alias String.
     */
    @JvmField
    var third: Any? = null

    /**
     * Holds the pending-removal marker, the typeface or the cached end-velocity vector; save and
     * load read it as AAD bytes, and dispatchReadyCalls reads it as a deque.
     */
    @JvmField
    var fourth: Any? = null

    constructor(animations: o_2) {
        first = animations
    }

    constructor(context: ContextWrapper) {
        first = context.getSharedPreferences("mobile_vpn_state", Context.MODE_PRIVATE)
        // noBackupFilesDir is excluded from automatic backup, so the encrypted blob is not
        // restored to a device where its keystore key does not exist.
        second = AtomicFile(File(context.noBackupFilesDir, "mobile-vpn-session.json"))
        // An AndroidKeyStore instance must be loaded, here with null, before entries can be read
        // or deleted.
        third = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The marker sits in filesDir, apart from the session file, so deleting the session never
        // removes it.
        fourth = File(context.filesDir, "mobile-vpn-session-forget.pending")
    }

    constructor(typeface: Typeface, metadataList: b1.b_2) {
        fourth = typeface
        first = metadataList
        third = t_2(1024)
        // Length of the flatbuffer vector stored at field offset 6.
        val listOffset = metadataList.a(6)
        val listLength =
            if (listOffset != 0) {
                // Follows the relative offset stored at position to reach the vector and reads its
                // first int as the element count; an absent field gives 0.
                val position = listOffset + metadataList.a
                metadataList.b.getInt(metadataList.b.getInt(position) + position)
            } else {
                0
            }
        // Two chars per entry, because Character.toChars writes a supplementary code point as a
        // surrogate pair; a BMP code point fills only the first slot of its pair. Example: 3
        // entries give a 6-char array.
        second = CharArray(listLength * 2)
        val countOffset = metadataList.a(6)
        val count =
            if (countOffset != 0) {
                val position = countOffset + metadataList.a
                metadataList.b.getInt(metadataList.b.getInt(position) + position)
            } else {
                0
            }
        // count reads the same field as listLength, so index * 2 always stays inside the array.
        for (index in 0 until count) {
            val rasterizer = u_2(this, index)
            val item = rasterizer.b()
            val codepointOffset = item.a(4)
            // An entry without a code point field writes code point 0.
            Character.toChars(
                if (codepointOffset != 0) item.b.getInt(codepointOffset + item.a) else 0,
                second as CharArray,
                index * 2,
            )
            val codepoints = rasterizer.b()
            val codepointsOffset = codepoints.a(16)
            val codepointsLength =
                if (codepointsOffset != 0) {
                    val position = codepointsOffset + codepoints.a
                    codepoints.b.getInt(codepoints.b.getInt(position) + position)
                } else {
                    0
                }
            // An entry whose field-16 vector is empty or absent stops construction with
            // IllegalArgumentException.
            require(codepointsLength > 0) { "invalid metadata codepoint length" }
            val root = third as t_2
            val lengthItem = rasterizer.b()
            val lengthOffset = lengthItem.a(16)
            val length =
                if (lengthOffset != 0) {
                    val position = lengthOffset + lengthItem.a
                    lengthItem.b.getInt(lengthItem.b.getInt(position) + position)
                } else {
                    0
                }
            // Passes the last valid index, so a vector of 3 gives the range 0 to 2.
            root.a(rasterizer, 0, length - 1)
        }
    }

    constructor(spec: w_2) : this(n.f_2(5, spec))

    /**
     * Leaves every slot null; executorService and the lazily filled vector methods can fill them
     * on first use.
     */
    constructor()

    companion object {
        @JvmStatic
        fun addMenuItem(option: Int, menu: Menu) {
            // Id, order and title all come from the same o.f_2.c(option) result: a result of 1
            // gives id 1, order 1 and the system Paste string, while results outside 0 to 3 throw
            // NoWhenBranchMatchedException.
            val id = o.f_2.c(option)
            val order = o.f_2.c(option)
            val titleResource =
                when (o.f_2.c(option)) {
                    0 -> android.R.string.copy
                    1 -> android.R.string.paste
                    2 -> android.R.string.cut
                    3 -> android.R.string.selectAll
                    else -> throw NoWhenBranchMatchedException()
                }
            // Group 0 for every item; SHOW_AS_ACTION_IF_ROOM lets an item fall into the overflow
            // menu when the bar is full.
            menu.add(0, id, order, titleResource).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        @JvmStatic
        fun addOrRemoveMenuItem(menu: Menu, option: Int, callback: c2.a_2?) {
            if (callback != null && menu.findItem(o.f_2.c(option)) == null) {
                addMenuItem(option, menu)
                return
            }
            if (callback == null && menu.findItem(o.f_2.c(option)) != null) {
                menu.removeItem(o.f_2.c(option))
            }
        }
    }

    fun isAuthenticationAvailable(): Boolean {
        // A missing BiometricManager service counts as unavailable.
        val manager = (first as Context).getSystemService(BiometricManager::class.java) ?: return false
        val status =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                manager.canAuthenticate()
            }
        // Any other status, such as no enrolled biometrics, gives false.
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    @Throws(VpnSessionException::class)
    suspend fun authenticate(
        activity: Activity,
        cipher: Cipher,
        title: String,
        cancelLabel: String,
    ): Cipher {
        // Checked before suspending, so an unusable activity fails at once with UNAVAILABLE and no
        // prompt is shown.
        if (!isAuthenticationAvailable() || activity.isFinishing || activity.isDestroyed) {
            throw VpnSessionException(VpnSessionError.UNAVAILABLE)
        }
        // Each outcome resumes the continuation at most once; the isActive guards stop a late
        // callback from resuming a coroutine that has already finished or been cancelled, which
        // would throw.
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal().also {
                // Cancelling the coroutine cancels the signal, which dismisses the system prompt.
                continuation.invokeOnCancellation { _ -> it.cancel() }
            }
            // All prompt callbacks run on the main thread through the activity's main executor.
            val executor = activity.mainExecutor
            // BiometricPrompt requires a negative button when device credentials are not allowed;
            // pressing it resumes with USER_CANCELED.
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setConfirmationRequired(true)
                .setNegativeButton(cancelLabel, executor) { _, _ ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(VpnSessionException(VpnSessionError.USER_CANCELED))
                    }
                }
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    }
                }
                .build()
            // The CryptoObject binds the cipher, so the keystore unlocks that cipher only after
            // success; callers must use the returned cipher for updateAAD and doFinal.
            prompt.authenticate(
                BiometricPrompt.CryptoObject(cipher),
                cancellationSignal,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) {
                        if (continuation.isActive) continuation.resume(result.cryptoObject.cipher)
                    }

                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence,
                    ) {
                        if (!continuation.isActive) return
                        // Lockouts map to LOCKED_OUT and missing or unusable hardware to
                        // UNAVAILABLE; any unlisted code, such as a timeout, is treated as
                        // USER_CANCELED.
                        val error = when (errorCode) {
                            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                            BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON,
                            -> VpnSessionError.USER_CANCELED

                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT,
                            -> VpnSessionError.LOCKED_OUT

                            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
                            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT,
                            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                            -> VpnSessionError.UNAVAILABLE

                            else -> VpnSessionError.USER_CANCELED
                        }
                        continuation.resumeWithException(VpnSessionException(error))
                    }

                    // One unrecognised attempt is not final: the prompt stays open and the
                    // coroutine stays suspended until success, an error or cancellation.
                    override fun onAuthenticationFailed() {
                    }
                },
            )
        }
    }

    /**
     * Encrypts accepted under a fresh biometric-bound key and writes it once; the key is created
     * and the cipher initialised before authenticate because the prompt unlocks an already
     * initialised cipher.
     */
    suspend fun save(
        activity: MainActivity,
        accepted: ByteArray,
        title: String,
        cancelLabel: String,
    ) {
        try {
            // Payload must be 1 to 8192 bytes; otherwise IllegalArgumentException reaches the
            // outer mapping and becomes STORAGE.
            require(accepted.isNotEmpty() && accepted.size <= 8_192)
            // Never overwrites a saved session: an existing file gives STORAGE, so forget must run
            // first.
            if ((second as AtomicFile).baseFile.exists()) {
                throw VpnSessionException(VpnSessionError.STORAGE)
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val file = second as AtomicFile
            try {
                // createKey generates a new key under the alias in third, replacing any key
                // already stored there.
                cipher.init(Cipher.ENCRYPT_MODE, createKey())
                val active = authenticate(activity, cipher, title, cancelLabel)
                active.updateAAD(fourth as ByteArray)
                val iv = active.iv
                // Stored as version byte 1, the GCM IV, then the ciphertext with its tag.
                val header = ByteArray(1 + iv.size)
                header[0] = 1
                iv.copyInto(header, destinationOffset = 1)
                // doFinal appends the 16-byte GCM tag: a 100-byte input gives 116 bytes, and with
                // the version byte and a 12-byte IV the file holds 129 bytes.
                val ciphertext = active.doFinal(accepted)
                val output = ByteArray(header.size + ciphertext.size)
                header.copyInto(output)
                ciphertext.copyInto(output, destinationOffset = header.size)
                // finishWrite commits the whole file and failWrite discards the partial one, so
                // load never sees a half-written blob.
                val stream = file.startWrite()
                try {
                    stream.write(output)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            } catch (failure: Throwable) {
                // If nothing was committed, the new key is deleted so no key is left without a
                // file; a committed file keeps its key so load can decrypt it.
                if (!file.baseFile.exists()) {
                    val cleanup = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    cleanup.deleteEntry(third as String)
                }
                throw failure
            }
            // Same rule after a normal finish: the key is kept only alongside a committed file.
            if (!file.baseFile.exists()) {
                val cleanup = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                cleanup.deleteEntry(third as String)
            }
        } catch (error: Exception) {
            // Cancellation passes through unchanged so the caller's coroutine sees it; an
            // invalidated key, a tag mismatch or a missing file become CREDENTIAL_UNAVAILABLE, a
            // key needing authentication becomes UNAVAILABLE, and everything else STORAGE.
            throw when (error) {
                is VpnSessionException -> error
                is CancellationException -> error
                is KeyPermanentlyInvalidatedException, is AEADBadTagException, is FileNotFoundException ->
                    VpnSessionException(VpnSessionError.CREDENTIAL_UNAVAILABLE)
                is UserNotAuthenticatedException -> VpnSessionException(VpnSessionError.UNAVAILABLE)
                else -> VpnSessionException(VpnSessionError.STORAGE)
            }
        }
    }

    /**
     * Reads the saved blob, checks its framing, then decrypts it after a biometric prompt, since
     * the key requires authentication for each use.
     */
    suspend fun load(
        activity: MainActivity,
        title: String,
        cancelLabel: String,
    ): ByteArray {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing key, for example after forget or a failed save, gives
            // CREDENTIAL_UNAVAILABLE before the file is opened.
            val key = keyStore.getKey(third as String, null) as? SecretKey
                ?: throw VpnSessionException(VpnSessionError.CREDENTIAL_UNAVAILABLE)
            val bytes = (second as AtomicFile).openRead().use { stream ->
                val limit = 8_222
                val buffer = ByteArray(limit)
                var total = 0
                while (total < limit) {
                    val read = stream.read(buffer, total, limit - total)
                    if (read < 0) break
                    total += read
                }
                buffer.copyOf(total)
            }
            // Version byte 1 followed by a 12-byte GCM IV.
            if (bytes.size < 30 || bytes.size >= 8_222 || bytes[0] != 1.toByte()) {
                throw VpnSessionException(VpnSessionError.CREDENTIAL_UNAVAILABLE)
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // 128-bit tag, with the IV taken from bytes 1 to 12.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 1, 12))
            }
            val active = authenticate(activity, cipher, title, cancelLabel)
            // The AAD must equal what save used, or doFinal fails with AEADBadTagException, which
            // is reported as CREDENTIAL_UNAVAILABLE.
            active.updateAAD(fourth as ByteArray)
            // Ciphertext and tag start at offset 13; doFinal checks the tag before returning any
            // plaintext.
            active.doFinal(bytes, 13, bytes.size - 13)
        } catch (error: Exception) {
            throw when (error) {
                is VpnSessionException -> error
                is CancellationException -> error
                is KeyPermanentlyInvalidatedException, is AEADBadTagException, is FileNotFoundException ->
                    VpnSessionException(VpnSessionError.CREDENTIAL_UNAVAILABLE)
                is UserNotAuthenticatedException -> VpnSessionException(VpnSessionError.UNAVAILABLE)
                else -> VpnSessionException(VpnSessionError.STORAGE)
            }
        }
    }

    /**
     * Deletes the key before the file, so if the file survives it can no longer be decrypted and
     * load reports CREDENTIAL_UNAVAILABLE.
     */
    fun forget() {
        val file = second as AtomicFile
        try {
            val cleanup = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            cleanup.deleteEntry(third as String)
            file.delete()
            // A base file still present after delete gives STORAGE.
            if (file.baseFile.exists()) {
                throw VpnSessionException(VpnSessionError.STORAGE)
            }
        } catch (error: Exception) {
            // Its own errors and cancellation are rethrown unchanged; other exceptions go through
            // the same mapping as save and load.
            if (error is VpnSessionException || error is CancellationException) {
                throw error
            }
            throw when (error) {
                is KeyPermanentlyInvalidatedException, is AEADBadTagException, is FileNotFoundException ->
                    VpnSessionException(VpnSessionError.CREDENTIAL_UNAVAILABLE)
                is UserNotAuthenticatedException -> VpnSessionException(VpnSessionError.UNAVAILABLE)
                else -> VpnSessionException(VpnSessionError.STORAGE)
            }
        }
    }

    /**
     * Builds an AES-256 GCM key with no padding under the alias in third.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun createKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            third as String,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // A timeout of 0 on R and later, or -1 before R, makes each cryptographic use need
                // its own authentication, which is why authenticate wraps the cipher in a
                // CryptoObject.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * Returns the largest per-component duration: components of 200 and 350 give 350, and zero
     * components give 0.
     */
    override fun c(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): Long {
        var duration = 0L
        for (index in 0 until initialValue.b()) {
            duration = Math.max(
                duration,
                (first as o_2).get(index).f(initialValue.a(index), targetValue.a(index), initialVelocity.a(index)),
            )
        }
        return duration
    }

    /**
     * Allocates the velocity vector from initialVelocity.c() on the first call and reuses it, so
     * every call returns the same object and the next call overwrites it.
     */
    override fun i(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        if (third == null) {
            third = initialVelocity.c()
        }
        val velocityVector = third as n_2
        for (index in 0 until velocityVector.b()) {
            velocityVector.e(
                (first as o_2).get(index).e(
                    playTimeNanos,
                    initialValue.a(index),
                    targetValue.a(index),
                    initialVelocity.a(index),
                ),
                index,
            )
        }
        return velocityVector
    }

    /**
     * Same caching as i, with the value vector kept in second.
     */
    override fun j(playTimeNanos: Long, initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        if (second == null) {
            second = initialValue.c()
        }
        val valueVector = second as n_2
        for (index in 0 until valueVector.b()) {
            valueVector.e(
                (first as o_2).get(index).d(
                    playTimeNanos,
                    initialValue.a(index),
                    targetValue.a(index),
                    initialVelocity.a(index),
                ),
                index,
            )
        }
        return valueVector
    }

    /**
     * Same caching as i, with the end-velocity vector kept in fourth.
     */
    override fun m(initialValue: n_2, targetValue: n_2, initialVelocity: n_2): n_2 {
        if (fourth == null) {
            fourth = initialVelocity.c()
        }
        val endVelocityVector = fourth as n_2
        for (index in 0 until endVelocityVector.b()) {
            endVelocityVector.e(
                (first as o_2).get(index).n(initialValue.a(index), targetValue.a(index), initialVelocity.a(index)),
                index,
            )
        }
        return endVelocityVector
    }

    /**
     * Sets the marker, deletes every copy of the session file and only then removes the marker, so
     * an interrupted removal stays visible.
     */
    fun clearSession() {
        val file = second as AtomicFile
        val pending = fourth as File
        // While the marker exists readSession returns null and writeSession refuses, until a later
        // clearSession completes; an IOException is thrown only when the marker is absent and
        // cannot be created.
        if (!pending.exists() && !pending.createNewFile()) {
            throw IOException("Unable to record the pending VPN session removal")
        }
        file.delete()
        val baseFile = file.baseFile
        // Checks the base path and its .bak and .new siblings, so no leftover copy of the session
        // remains on disk.
        val leftovers = listOf(baseFile, File(baseFile.path + ".bak"), File(baseFile.path + ".new"))
        if (leftovers.any { it.exists() }) {
            throw IOException("Unable to remove the saved VPN session")
        }
        // A failed delete counts only if the marker still exists afterwards.
        if (!pending.delete() && pending.exists()) {
            throw IOException("Unable to finish the saved VPN session removal")
        }
    }

    /**
     * Synchronized, so only one pool is ever created; with no core threads, no thread limit, a
     * 60-second idle timeout and a SynchronousQueue, each task is handed straight to an idle or
     * new thread instead of waiting in a queue.
     */
    @Synchronized
    fun executorService(): ExecutorService {
        if (first == null) {
            first = ThreadPoolExecutor(
                0,
                Int.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                SynchronousQueue<Runnable>(),
                threadFactory(D2.c_2.g_2 + " Dispatcher", false),
            )
        }
        return first as ThreadPoolExecutor
    }

    /**
     * Removal happens under the lock, and a call that is not present throws AssertionError;
     * dispatchReadyCalls runs after the lock is released.
     */
    fun finishCall(calls: ArrayDeque<Any?>, call: Any?) {
        synchronized(this) {
            if (!calls.remove(call)) {
                throw AssertionError("Call wasn't in-flight!")
            }
        }
        dispatchReadyCalls()
    }

    @Suppress("UNCHECKED_CAST")
    fun finishAsyncCall(call: G2.f_2) {
        // The counter is decremented before removal, so the next dispatch sees the lower count and
        // may start a waiting call that shares it.
        call.e.decrementAndGet()
        finishCall(third as ArrayDeque<Any?>, call)
    }

    /**
     * Converts nanoseconds to whole milliseconds by integer division, so 1,500,000 ns gives 1 ms;
     * the fraction of the fling is elapsed time over duration, for example 250 of 1000 ms gives
     * 0.25, or 1 when the duration is not positive.
     */
    fun decayVelocityFromNanos(playTimeNanos: Long, initialValue: n_2, initialVelocity: n_2): n_2 {
        if (third == null) {
            third = initialValue.c()
        }
        val velocityVector = third as n_2
        for (index in 0 until velocityVector.b()) {
            val decay = first as n.f_2
            val velocity = initialVelocity.a(index)
            val playTimeMillis = playTimeNanos / 1000000L
            val flingInfo = (decay.e as n.d_2).a(velocity)
            val duration = flingInfo.c
            // Each component is sign(a) times the coefficient times b, divided by the duration and
            // multiplied by 1000, using the same cached vector as i.
            val coefficient = n.b_2.a(if (duration > 0L) playTimeMillis.toFloat() / duration else 1.0F).b
            velocityVector.e(Math.signum(flingInfo.a) * coefficient * flingInfo.b / duration * 1000.0F, index)
        }
        return velocityVector
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
    )
    /**
     * Reuses the key under the fixed alias and generates one only when none exists; it needs no
     * user authentication, so writeSession and readSession run without a prompt.
     */
    fun sessionKey(): SecretKey {
        val keyStore = third as KeyStore
        val existing = keyStore.getKey("ht_portal_mobile_vpn_session", null) as? SecretKey
        if (existing != null) {
            return existing
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "ht_portal_mobile_vpn_session",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    fun readSession(): VpnSession? {
        // A pending removal hides the session, so a half-cleared file is never returned.
        if ((fourth as File).exists()) {
            return null
        }
        // Any failure, such as a missing file, malformed JSON, bad Base64 or a tag mismatch, gives
        // null instead of an exception.
        return runCatching {
            val stream = (second as AtomicFile).openRead()
            val bytes = stream.use { it.readBytes() }
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val iv = Base64.decode(json.getString("session_iv"), Base64.NO_WRAP)
            val data = Base64.decode(json.getString("session_data"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, iv))
            val plain = cipher.doFinal(data)
            VpnSession.fromJson(JSONObject(String(plain, Charsets.UTF_8)))
        }.getOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatchReadyCalls() {
        // Works in two phases: calls are chosen under the lock and executed outside it, so the
        // executor and rejection callbacks never run while the monitor is held.
        val executable = ArrayList<G2.f_2>()
        synchronized(this) {
            val iterator = (second as ArrayDeque<*>).iterator()
            while (iterator.hasNext()) {
                val call = iterator.next() as G2.f_2
                // At most 64 running calls, and at most 5 sharing the call's counter.
                if ((third as ArrayDeque<Any?>).size >= 64) {
                    break
                }
                // Calls whose counter has reached 5 are skipped but stay queued, so later calls
                // with free counters can still start; a counter of 4 is admitted and becomes 5.
                if (call.e.get() < 5) {
                    iterator.remove()
                    call.e.incrementAndGet()
                    executable.add(call)
                    (third as ArrayDeque<Any?>).add(call)
                }
            }
            synchronized(this) {
                (third as ArrayDeque<*>).size
                (fourth as ArrayDeque<*>).size
            }
        }
        for (call in executable) {
            val service = executorService()
            val realCall = call.f
            try {
                try {
                    service.execute(call)
                    // A call handed to the executor is not finished here.
                    continue
                } catch (rejected: RejectedExecutionException) {
                    // A rejection is wrapped as an InterruptedIOException with the original as its
                    // cause and passed to realCall.h and to c on the call's callback, before the
                    // call is finished.
                    val rejection = InterruptedIOException("executor rejected")
                    rejection.initCause(rejected)
                    realCall.h(rejection)
                    (call.d.e as P2.f_2).c(rejection, null)
                }
            } catch (failure: Throwable) {
                // Finishing before the rethrow releases the running slot and the counter even when
                // the rejection handling itself throws.
                realCall.d.d.finishAsyncCall(call)
                throw failure
            }
            realCall.d.d.finishAsyncCall(call)
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun writeSession(session: VpnSession) {
        val file = second as AtomicFile
        // A leftover marker stops the save with IllegalStateException.
        check(!(fourth as File).exists()) { "VPN session removal must finish before saving another session" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the keystore generates a fresh one for each write.
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
        val plain = JSONObject()
            .put("sessionId", session.sessionId)
            .put("token", session.token)
            .put("websocketUrl", session.websocketUrl)
            .put("deviceName", session.deviceName)
            .put("portalReturnUrl", session.portalReturnUrl)
            .put("source", session.source)
            .toString()
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // NO_WRAP Base64 keeps both values on one line and matches the decoding in readSession.
        val envelope = JSONObject()
            .put("session_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("session_data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .toString()
        val bytes = envelope.toByteArray(Charsets.UTF_8)
        // Unlike save, this replaces any existing file; a failed write is discarded so the
        // previous file stays intact.
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }
}
