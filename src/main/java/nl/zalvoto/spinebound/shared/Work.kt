package nl.zalvoto.spinebound.shared

/** A specific book. */
data class Work(
    val id: String = newId(),
    val title: String,
    val authors: List<String>,
    val isbn10: String? = null,
    val isbn13: String? = null,
    val openLibraryId: String? = null,
    val googleBooksId: String? = null,
    val coverUrl: String? = null,
    val coverHash: String? = null,
    val year: Int? = null,
    val publisher: String? = null,
    val language: String? = null,
    val genresByUser: Boolean = false,
    val tagsByUser: Boolean = false,
    val labelsCheckedAt: Long? = null,
    val description: String? = null,
    val descriptionCheckedAt: Long? = null,
    val pageCount: Int? = null,
    val format: BookFormat? = null,
    val editionCheckedAt: Long? = null,
    val originalTitle: String? = null,
    val seriesDismissed: Boolean = false,
    val needsDetails: Boolean = false,
)
