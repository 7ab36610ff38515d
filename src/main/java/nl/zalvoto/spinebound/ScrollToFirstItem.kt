/*
 * Suspends while animating the list to bring the item at index 1 into view.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToFirstItem(list: LazyListState) {
    list.animateScrollToItem(1)
}
