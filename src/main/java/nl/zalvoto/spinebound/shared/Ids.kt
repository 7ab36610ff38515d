package nl.zalvoto.spinebound.shared

import java.security.SecureRandom

/** Milliseconds since the Unix epoch, as the database stores instants. */
typealias EpochMillis = Long

/** The current wall-clock time. */
fun nowMillis(): EpochMillis = System.currentTimeMillis()

private val random = SecureRandom()

/**
 * A time-ordered UUID (version 7): 48 bits of Unix milliseconds ([at], now by default), then
 * version, variant and random bits, so ids made later sort after earlier ones.
 */
fun uuid7(at: EpochMillis = nowMillis()): String {
    val bytes = ByteArray(16).also(random::nextBytes)
    for (i in 0 until 6) bytes[i] = (at ushr (40 - 8 * i)).toByte()
    bytes[6] = (bytes[6].toInt() and 0x0f or 0x70).toByte()
    bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
    val hex = bytes.joinToString("") { "%02x".format(it) }
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}

/** A fresh row id, ordered by the instant [at]. */
fun newId(at: EpochMillis = nowMillis()): String = uuid7(at)
