package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Work

/** Add a book to [shelves]: from [online] when given (enriched via [enrich]), else the
 *  already-imported [work]. [onBought] gets the copy's id, also when it was already there. */
internal suspend fun addToShelf(
  online: BookData?,
  library: Library,
  work: Work,
  shelves: Set<String>,
  enrich: suspend (BookData) -> BookData,
  onBought: (String) -> Unit,
) {
  // Added and Duplicate are handled alike: either way onBought gets the copy id, so callers cannot
  // tell a new copy from an existing one.
  when (val result = when {
    // From the online data.
    online != null -> library.addOnlineToShelf(online, shelves, enrich)
    // From the already-imported work.
    else -> library.addWorkToShelf(work.id, shelves)
  }) {
    is AddResult.Added -> onBought(result.copyId)
    is AddResult.Duplicate -> onBought(result.copyId)
  }
}
