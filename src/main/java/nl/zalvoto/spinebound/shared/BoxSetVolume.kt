package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * One slot in a box set. [workId] can be missing; [onShelf]/[newCopy] default to false.
 */
@Serializable
data class BoxSetVolume(
    val position: Int,
    val book: BookData,
    val workId: String? = null,
    val onShelf: Boolean = false,
    val newCopy: Boolean = false,
)
