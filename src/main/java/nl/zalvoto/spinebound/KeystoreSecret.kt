package nl.zalvoto.spinebound

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps one secret (a device token, a Hardcover token) encrypted at rest under [alias]: AES-GCM under
 * a random key that the Android Keystore makes and keeps under the alias, a fresh 12-byte nonce per
 * value, stored as Base64 of nonce + ciphertext. The JVM host has no Keystore; there the key is made
 * at random and kept for the life of the process.
 */
class KeystoreSecret(private val alias: String) {
    private val key: SecretKey =
        if (Security.getProvider(KEYSTORE) == null) {
            hostKeys.computeIfAbsent(alias) { KeyGenerator.getInstance("AES").apply { init(KEY_BITS) }.generateKey() }
        } else {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            store.getKey(alias, null) as SecretKey? ?: KeyGenerator.getInstance("AES", KEYSTORE).run {
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(KEY_BITS)
                        // encrypt() brings its own fresh nonce from SecureRandom.
                        .setRandomizedEncryptionRequired(false)
                        .build(),
                )
                generateKey()
            }
        }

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
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_BITS = 256
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
        val hostKeys = ConcurrentHashMap<String, SecretKey>()
    }
}
