package nl.zalvoto.spinebound.shared

/**
 * A fetched cover candidate: the [item] that yielded it, together with its
 * [hash] and dimensions.
 */
data class FetchedCover<T>(
    val item: T,
    val hash: String,
    val width: Int,
    val height: Int,
)
