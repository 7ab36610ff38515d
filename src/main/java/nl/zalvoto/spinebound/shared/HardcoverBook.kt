package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * What we could learn about a book from Hardcover: its title, [authors], [series] hints, cover,
 * [labels] and the details of the edition.
 *
 * Kept @Serializable so the result can be stored and restored; the optional fields fall back to
 * their defaults when absent.
 */
@Serializable
data class HardcoverBook(
    val title: String,
    val authors: List<String>,
    val series: List<SeriesHint>,
    val coverUrl: String?,
    val labels: List<SourceLabel> = emptyList(),
    val description: String? = null,
    val editionTitle: String? = null,
    val language: String? = null
)
