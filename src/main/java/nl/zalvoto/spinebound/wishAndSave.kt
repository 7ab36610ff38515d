package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.OnlineOpen
import nl.zalvoto.spinebound.shared.WishResult
import nl.zalvoto.spinebound.shared.Work

/** Wishlist a book on [shelves]: from [online] when given (enriched via [enrich]), else the
 *  already-imported [work]. If it's already on a shelf, [onBought] gets that copy's id. */
internal suspend fun wishAndSave(
  online: BookData?,
  library: Library,
  work: Work,
  shelves: Set<String>,
  enrich: suspend (BookData) -> BookData,
  onBought: (String) -> Unit,
  onSaved: (String) -> Unit,
) {
  if (online != null) {
    val wished = library.wishOnline(online, shelves, enrich)
    // Any result other than OnShelf falls through to the online lookup.
    if (wished is WishResult.OnShelf) {
      onBought(wished.copyId)
    } else {
      // Not on a shelf: open the work the online book resolves to, if any.
      val opened = library.findOnline(online)
      // A lookup resolving to anything but a work calls neither callback.
      if (opened is OnlineOpen.Work) onSaved(opened.workId)
    }
  } else {
    // The imported-work path never calls onSaved; only an already-shelved copy produces a
    // callback.
    val wished = library.wishWork(work.id, shelves)
    if (wished is WishResult.OnShelf) onBought(wished.copyId)
  }
}
