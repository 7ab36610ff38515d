/*
 * Draws one browse result in a lazy list by giving BookResult the item at the index, the member's
 * id and the open callback.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Member

private class BrowseItemContent(
    private val items: List<BrowseItem>,
    private val onOpenBook: (String) -> Unit,
    private val meDelegate: State<Member?>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    BookResult(
      item = items[index],
      readerId = meDelegate.value?.id,
      onOpen = onOpenBook
    )
  }
}
