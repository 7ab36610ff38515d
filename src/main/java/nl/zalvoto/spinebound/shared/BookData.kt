/*
 * Holds one book lookup result as a serializable value; callers must supply title, authors, isbn
 * and source, and every other field defaults to null or an empty list.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so when decoding, fields that have defaults may
 * be absent from the input.
 */
@Serializable
data class BookData(
    val title: String,
    val authors: List<String>,
    val isbn: Isbn?,
    val coverUrl: String? = null,
    val openLibraryId: String? = null,
    val googleBooksId: String? = null,
    val series: List<SeriesHint> = emptyList(),
    /** Which lookup source produced this result. */
    val source: LookupSource,
    val coverHash: String? = null,
    val year: Int? = null,
    val publisher: String? = null,
    val language: String? = null,
    val labels: List<SourceLabel> = emptyList(),
    val description: String? = null,
    val originalTitle: String? = null,
    val pages: Int? = null,
    val format: BookFormat? = null,
    val sourceUrl: String? = null,
    val boxSet: BoxSetInfo? = null,
)
