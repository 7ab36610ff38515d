/*
 * Draws the row for one author hit in a lazy list, with its name, a book count and an open action
 * that is remembered across recompositions.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AuthorItemContent(
    private val items: List<AuthorHit>,
    private val onOpenAuthor: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val hit = items[index]
    ResultRow(
      headline = hit.name,
      detail = if (hit.books == 1) "1 book" else "${hit.books} books",
      onClick = remember(onOpenAuthor, hit) { OpenAuthorAction(onOpenAuthor, hit) }
    )
  }
}
