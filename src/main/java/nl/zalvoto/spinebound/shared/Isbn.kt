package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * An International Standard Book Number. Stored as ISBN-13 (digits only, no
 * hyphens), together with the ISBN-10 form when one exists. For ISBN-10 input
 * the 978-prefixed ISBN-13 form is computed.
 */
@Serializable
data class Isbn(
    val isbn13: String,
    val isbn10: String?,
) {
    companion object {
        /**
         * Normalise to a 13-digit validated ISBN-13. Returns null when the input
         * cannot be parsed either as ISBN-10 or ISBN-13.
         */
        fun parse(raw: String): Isbn? {
            // Uppercasing lets a lowercase 'x' check digit through. Hyphens and spaces are
            // dropped.
            val normalised = raw.uppercase().filter { it.isDigit() || it == 'X' }
            val candidate = when (normalised.length) {
                10 -> if (isValid10(normalised)) to13(normalised) else null
                13 -> normalised.takeIf { isValid13(it) && (it.startsWith("978") || it.startsWith("979")) }
                // ISBN-13 followed by a 2- or 5-digit add-on: keep the first 13 digits.
                15, 18 -> normalised.take(13).takeIf { isValid13(it) && (it.startsWith("978") || it.startsWith("979")) }
                else -> null
            } ?: return null
            return Isbn(
                isbn13 = candidate,
                isbn10 = to10(candidate),
            )
        }

        fun isValid13(code: String): Boolean {
            if (code.length != 13 || !code.all { it.isDigit() }) return false
            return checkDigit13(code.take(12)) == code[12]
        }

        fun isValid10(code: String): Boolean {
            // Only the first nine characters must be digits, so the tenth may be 'X'.
            if (code.length != 10 || !code.take(9).all { it.isDigit() }) return false
            val provided = code[9]
            val expected = checkDigit10(code.take(9))
            return provided == expected
        }

        private fun checkDigit13(first12: String): Char {
            val sum = first12.mapIndexed { i, c ->
                val d = c.digitToInt()
                if (i % 2 == 0) d else d * 3
            }.sum()
            // The outer % 10 maps a sum that is already a multiple of 10 to check digit 0 rather
            // than 10.
            val cd = (10 - (sum % 10)) % 10
            return cd.digitToChar()
        }

        private fun checkDigit10(first9: String): Char {
            val sum = first9.mapIndexed { i, c -> c.digitToInt() * (10 - i) }.sum()
            // Check value 10 is written as 'X'. The outer % 11 maps remainder 0 to 0.
            val cd = (11 - (sum % 11)) % 11
            return if (cd == 10) 'X' else cd.digitToChar()
        }

        fun to13(isbn10: String): String {
            // The old check digit is discarded and recomputed, e.g. 0306406152 gives
            // 9780306406157.
            val isbn13 = "978" + isbn10.take(9)
            return isbn13 + checkDigit13(isbn13)
        }

        /**
         * Only 978 numbers have an ISBN-10 form, so 979 numbers give null.
         */
        fun to10(isbn13: String): String? =
            if (!isbn13.startsWith("978")) null
            else {
                val body = isbn13.substring(3, 12)
                body + checkDigit10(body)
            }
    }

    /**
     * Guesses the language from the registration group that follows the
     * ISBN-13 prefix `978`. Dutch group is `90`/`94`; English `0` and `1`;
     * French `2`; German `3`. For `979` only `979-10` (French) is recognised.
     * Anything else returns null rather than guessing.
     */
    fun registrationLanguage(): String? = when {
        // The 979 test must come first: "979-10..." would otherwise match the "1" rule below and
        // be reported as "en".
        isbn13.startsWith("979") -> {
            if (isbn13.drop(3).startsWith("10")) "fr" else null
        }
        isbn13.drop(3).let { rest ->
            rest.startsWith("90") || rest.startsWith("94")
        } -> "nl"
        isbn13.drop(3).let { rest ->
            rest.startsWith("0") || rest.startsWith("1")
        } -> "en"
        isbn13.drop(3).startsWith("2") -> "fr"
        isbn13.drop(3).startsWith("3") -> "de"
        else -> null
    }
}
