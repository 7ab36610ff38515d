/*
 * Suspends while animating the list to bring the item at the given index into view.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(list: LazyListState, tagsIndex: Int) {
    list.animateScrollToItem(tagsIndex)
}
