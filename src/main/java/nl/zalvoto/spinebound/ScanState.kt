package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn

/**
 * A when expression over ScanState must handle every case, so adding a state forces updating each
 * such site.
 */
sealed interface ScanState {
  /** Camera is aiming; nothing decoded yet. */
  data object Aiming : ScanState

  /** An ISBN has been decoded and is being looked up. */
  data class Looking(val isbn: Isbn) : ScanState

  /** Book found. */
  data class Found(val book: BookData) : ScanState

  /** Lookup for the ISBN gave no book. */
  data class NotFound(val isbn: Isbn) : ScanState

  /** The copy is already on the shelf. */
  data class Seen(val copyId: String) : ScanState
}
