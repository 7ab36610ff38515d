/*
 * Zero-argument click action that hands the captured book to openOnline when invoked.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData

internal class OpenOnlineBookAction(
    private val openOnline: (BookData) -> Unit,
    private val book: BookData
) : () -> Unit {
  override fun invoke() {
    openOnline(book)
  }
}
