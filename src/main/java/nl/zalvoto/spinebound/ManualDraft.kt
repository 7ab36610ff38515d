package nl.zalvoto.spinebound

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.SeriesHint

/**
 * The manual-entry form for a book. Each field is snapshot-backed text; [Saver] keeps the draft
 * across configuration changes.
 */
internal class ManualDraft(book: BookData) {
  var title by mutableStateOf(book.title)
  var originalTitle by mutableStateOf(book.originalTitle.orEmpty())
  /**
   * toBook splits this field on commas, so an author name that contains a comma comes back as two
   * authors.
   */
  var authors by mutableStateOf(book.authors.joinToString(", "))
  /**
   * Only the first series hint is editable, and toBook writes back at most one, so any further
   * hints are dropped.
   */
  var series by mutableStateOf(book.series.firstOrNull()?.name.orEmpty())
  /**
   * Whole positions show without a decimal: 3.0 becomes "3", while 3.5 stays "3.5".
   */
  var position by mutableStateOf(book.series.firstOrNull()?.position?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }.orEmpty())
  var year by mutableStateOf(book.year?.toString().orEmpty())
  var publisher by mutableStateOf(book.publisher.orEmpty())
  var language by mutableStateOf(book.language.orEmpty())
  var isbn by mutableStateOf(book.isbn?.isbn13.orEmpty())
  var coverHash by mutableStateOf(book.coverHash)
  // Hand-entered pages, optional, coerced to null on an empty/invalid field at save.
  var pages by mutableStateOf(book.pages?.toString().orEmpty())
  // Hand-picked format.
  var format by mutableStateOf(book.format)

  /** The cover the draft opened with. */
  internal val coverUrl: String? = book.coverUrl

  /** Why the form can't save yet, or null: only a title is required. */
  val problem: String?
    get() {
      if (isbn.isNotBlank() && Isbn.parse(isbn) == null) {
        return "That is not a valid ISBN. Check the digits, or leave it empty for books without one."
      }
      // The year must parse and fall in 1000..2100, so "99" and "3000" are both rejected.
      if (year.isNotBlank() && (year.trim().toIntOrNull()?.let { it in 1000..2100 } != true)) {
        return "Year should be four digits."
      }
      val numberProblem = this.numberProblem
      if (numberProblem != null) return numberProblem
      // Pages must fall in 1..99,999, so "0" is rejected.
      if (pages.isNotBlank() && (pages.trim().toIntOrNull()?.let { it in 1..99_999 } != true)) {
        return "Pages should be a number."
      }
      return null
    }

  /** Why the book number can't save yet, or null. */
  val numberProblem: String?
    get() {
      // toBook keeps a position only inside a series hint, so a number without a series would be
      // lost.
      if (position.isNotBlank() && series.isBlank()) {
        return "A book number needs a series. Fill in the series above, or clear the number."
      }
      // A comma is read as a decimal point, so "3,5" is accepted as 3.5.
      if (position.isNotBlank() && position.replace(',', '.').trim().toDoubleOrNull() == null) {
        return "Book number should be a number, like 3 or 3.5."
      }
      return null
    }

  /**
   * problem never checks the title, so a blank title is caught here.
   */
  val canSave: Boolean get() = title.isNotBlank() && problem == null

  /** The book the form describes, its source MANUAL unless given. */
  fun toBook(source: LookupSource = LookupSource.MANUAL): BookData {
    // Uses the same normalisation as numberProblem, so any number that passed validation converts
    // here.
    val positionValue = position.replace(',', '.').trim().toDoubleOrNull()
    return BookData(
        title = title.trim(),
        originalTitle = originalTitle.trim().ifEmpty { null },
        authors = authors.split(',').map { it.trim() }.filter { it.isNotEmpty() },
        isbn = Isbn.parse(isbn),
        coverUrl = coverUrl,
        source = source,
        series = series.trim().ifEmpty { null }?.let { listOf(SeriesHint(name = it, position = positionValue)) }
            ?: emptyList(),
        coverHash = coverHash,
        year = year.trim().toIntOrNull(),
        publisher = publisher.trim().ifEmpty { null },
        language = language.trim().ifEmpty { null },
        pages = pages.trim().toIntOrNull(),
        format = format,
    )
  }

  companion object {
    // Only coverUrl is kept from the blank book; every other field is restored manually below.
    private val blank = BookData(title = "", authors = emptyList(), isbn = null, source = LookupSource.MANUAL)

    /** Saves the draft as a list; restore reads back the same indices. */
    val Saver: Saver<ManualDraft, Any> =
        listSaver(
            save = { listOf<Any?>(
                it.title, it.authors, it.series, it.position, it.year, it.publisher, it.language,
                it.isbn, it.coverHash, it.coverUrl, it.pages, it.format?.name, it.originalTitle,
            ) },
            restore = { values ->
                ManualDraft(blank.copy(coverUrl = values[9] as String?)).also { draft ->
                  draft.title = values[0] as String; draft.authors = values[1] as String
                  draft.series = values[2] as String; draft.position = values[3] as String
                  draft.year = values[4] as String; draft.publisher = values[5] as String
                  draft.language = values[6] as String; draft.isbn = values[7] as String
                  draft.coverHash = values[8] as String?; draft.pages = values[10] as String
                  // The format is saved by enum name, and valueOf throws if the name matches no
                  // constant.
                  draft.format = (values[11] as String?)?.let { BookFormat.valueOf(it) }
                  // A null entry restores as an empty field.
                  draft.originalTitle = values[12] as String? ?: ""
                }
              },
        )
  }
}
