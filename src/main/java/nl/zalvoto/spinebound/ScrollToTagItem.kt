package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyListState

// Animates the list to the item two positions after `tagsIndex`.
internal suspend fun scrollToTagItem(listState: LazyListState, tagsIndex: Int) {
    // Suspends until the scroll animation ends; e.g. tagsIndex 3 lands on item 5.
    listState.animateScrollToItem(tagsIndex + 2)
}
