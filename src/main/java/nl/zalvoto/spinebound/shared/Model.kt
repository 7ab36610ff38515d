package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json

fun placeholderTitle(isbn13: String): String = "ISBN $isbn13"

/** The original title, only when it is set and its words differ from the title's. */
val Work.shownOriginalTitle: String?
    get() = originalTitle?.takeIf { it.isNotBlank() && words(it) != words(title) }

/** No source ids and none of description, publisher or year are set. */
val Work.enteredByHand: Boolean
    get() = openLibraryId == null &&
        googleBooksId == null &&
        description == null &&
        publisher == null &&
        year == null

/**
 * Genres are sorted by rank, lowest first. Equal ranks keep their list order.
 */
val ShelfItem.genreList: List<Genre> get() = genres.sortedBy { it.rank }.map { it.genre }

/**
 * If several loans are open, only the first is returned.
 */
val ShelfItem.openLoan: Loan? get() = loans.firstOrNull { it.isOpen }

/**
 * Closed loans only, highest id first.
 */
val ShelfItem.loanHistory: List<Loan> get() = loans.filter { !it.isOpen }.sortedByDescending { it.id }

val ShelfItem.primarySeries: SeriesPlace? get() = primary(series)

val WorkView.primarySeries: SeriesPlace? get() = primary(series)

/** Prefers a top-level series (one without a parent), else the first place. */
private fun primary(places: List<SeriesPlace>): SeriesPlace? =
    places.firstOrNull { it.series.parentSeriesId == null } ?: places.firstOrNull()

fun BookData.toJson(): String = Json.encodeToString(BookData.serializer(), this)

/**
 * Default Json settings: malformed input or unknown keys throw instead of returning.
 */
fun bookDataFromJson(json: String): BookData = Json.decodeFromString(BookData.serializer(), json)
