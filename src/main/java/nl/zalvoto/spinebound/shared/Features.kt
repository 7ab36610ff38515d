package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Feature flags. Every field defaults to `false`, so a response that lacks
 * some of them still decodes, with the missing fields taking their defaults.
 */
@Serializable
data class Features(
    val readers: Boolean = false,
    val formats: Boolean = false,
    val boxsets: Boolean = false,
    val shelfpos: Boolean = false,
    val workmerge: Boolean = false,
    val seriescache: Boolean = false,
    val hardcover: Boolean = false,
)
