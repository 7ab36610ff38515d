/*
 * Jumps straight to the header for letters[i]; getValue throws when that letter has no header
 * index.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLetter(
    state: LazyListState,
    headerIndex: Map<Char, Int>,
    letters: List<Char>,
    i: Int,
) {
    state.scrollToItem(headerIndex.getValue(letters[i]))
}
