package nl.zalvoto.spinebound

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps one secret (a device token, a Hardcover token) encrypted at rest under [alias]. The Android
 * Keystore is not there on the JVM, so the key is derived from a key the app's own code holds and the
 * alias: AES-GCM, a fresh 12-byte nonce per value, stored as Base64 of nonce + ciphertext.
 */
class KeystoreSecret(private val alias: String) {
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("$APP_KEY/$alias".toByteArray()),
        "AES",
    )

    fun encrypt(plain: String): String {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray()))
    }

    /** The secret, or null when [stored] wasn't written by [encrypt] under this alias. */
    fun decrypt(stored: String): String? = runCatching {
        val bytes = Base64.getDecoder().decode(stored)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
        cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES).decodeToString()
    }.getOrNull()

    private companion object {
        const val APP_KEY = "nl.zalvoto.spinebound/secrets/1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
    }
}
