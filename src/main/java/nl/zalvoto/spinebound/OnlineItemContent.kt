/*
 * Draws one online book row in a lazy list from the book at the given index.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookData

private class OnlineItemContent(
    private val items: List<BookData>,
    private val openOnline: (BookData) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val data = items[index]
    // Keyed on the callback and the book, so one action object survives recompositions until
    // either of them changes.
    OnlineResult(data = data, onClick = remember(openOnline, data) { OpenOnlineBookAction(openOnline, data) })
  }
}
