package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFormat

/** One spine facing out. */
class Spine(
    val state: SpineState,
    val label: String,
    val description: String? = null,
    // Click action; null when the spine isn't clickable.
    val onClick: (() -> Unit)? = null,
    val boxId: String? = null,
    // The digital format when only a digital copy is held; null otherwise.
    val digitalOnly: BookFormat? = null,
    // A digital format held alongside the copy; null otherwise.
    val alsoDigital: BookFormat? = null,
    // Whether this is the book currently being read.
    val current: Boolean = false,
)
