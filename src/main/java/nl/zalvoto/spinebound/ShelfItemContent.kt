/*
 * A lazy-list item renderer that casts the item at the given index to BookcaseShelf and draws it
 * with section. Any other item type throws ClassCastException.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ShelfItemContent(
  private val items: List<Any?>,
  private val section: @Composable (BookcaseShelf) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope, index: Int) {
    section(items[index] as BookcaseShelf)
  }
}
