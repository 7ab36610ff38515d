/*
 * A suspend block that animates the list to the item just after the given plank.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class ScrollToNextPlank(
  private val state: LazyListState,
  private val plank: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope): Unit =
    state.animateScrollToItem(plank + 1)
}
