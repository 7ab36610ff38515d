package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Isbn

/** What a cover lookup searches by. */
data class CoverQuery(
    val title: String,
    val author: String?,
    val isbn: Isbn?,
    val currentUrl: String? = null,
)
