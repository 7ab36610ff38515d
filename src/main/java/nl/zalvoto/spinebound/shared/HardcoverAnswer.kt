/*
 * Serializable wrapper whose book defaults to null, so decoding accepts input without a book
 * field.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class HardcoverAnswer(
    val book: HardcoverBook? = null
)
