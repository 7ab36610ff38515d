/*
 * Renders one cell of a lazy cover grid for the list entry at a given index, as a clickable column
 * with the cover and its overlay marks on top and a row of owner dots and reading status below.
 * The class holds the list, selection state, open callback, cell width and optional reader id, and
 * the grid invokes it once per index. Both gestures pass the copy id, with long press going to
 * selectClick and tap to openClick.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.effectiveCover

/**
 * Grid cell for one copy: the cover with selection and missing-details marks,
 * followed by the owner dots and the reader's status.
 */
internal class CoverGridItem(
    private val items: List<BrowseItem>,
    private val sel: Selection,
    private val onOpen: (String) -> Unit,
    private val cellWidth: Dp,
    private val readerId: String?,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must be within items, or the list lookup throws.
        val bi = items[index]
        val work = bi.item.work
        val id = bi.item.copy.id
        // Keyed on sel and id so the same lambda is reused across recompositions until the
        // selection object or the copy changes.
        val pick = remember(sel, id) { { selectClick(sel, id) } }
        Column(
            modifier =
                Modifier.combinedClickable(
                    onLongClick = pick,
                    onClick = remember(sel, id, onOpen) { { openClick(sel, id, onOpen) } },
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box {
                val cover = bi.item.effectiveCover()
                // Height keeps a 2:3 cover ratio, so a 100dp cell gives a 150dp cover.
                Cover(
                    coverUrl = cover.url,
                    title = work.title,
                    author = work.authors.joinToString(),
                    width = cellWidth,
                    height = cellWidth * 1.5f,
                    coverFileName = cover.hash,
                    format = bi.item.copy.format,
                )
                // The check mark shows only while selection mode is active, filled when this
                // copy's id is in sel.ids.
                if (sel.active) {
                    SelectMark(
                        id in sel.ids,
                        Modifier.align(Alignment.TopStart).padding(6.dp))
                }
                if (work.needsDetails) {
                    NeedsDetailsBadge(
                        Modifier.align(Alignment.TopEnd)
                            .padding(6.dp),
                        true,
                    )
                }
            }
            Row(
                Modifier.width(cellWidth),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OwnerDots(bi.item.owners)
                // A status shows only when a reader is given and this item has a reading entry for
                // that reader.
                readerId?.let { r ->
                    bi.reading[r]?.let { StatusBadge(it.status) }
                }
            }
        }
    }
}
