/*
 * Groups the key and cx strings into one immutable value compared by content.
 */
package nl.zalvoto.spinebound.shared

data class GoogleImagesConfig(
    val key: String,
    val cx: String,
)
