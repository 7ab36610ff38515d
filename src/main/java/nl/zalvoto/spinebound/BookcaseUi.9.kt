package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.primarySeries

private val bookcaseRowHeight = (seriesSpineHeights.max() * 2.07f).dp + 6.dp
private val SPINE_GAP = 3.dp

/**
 * Open view of one shelf: its spine groups wrapped onto planks, with a row of series chips
 * above them when the shelf holds more than one series.
 */
@Composable
private fun OpenShelfPlanks(
    shelf: BookcaseShelf,
    boxSets: Map<String, BoxSet>,
    selectedId: String,
    formats: Map<String, BookFormat>,
    onBookClick: (String) -> Unit,
) {
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()

    BoxWithConstraints {
        // Subtracts the 20dp list padding on each side and the 12dp row padding on each side, so a
        // 400dp screen gives 336dp of plank.
        val plankWidth = maxWidth - 40.dp - 24.dp
        val planks = remember(shelf.books, boxSets, plankWidth) {
            // Spine widths are scaled by 0.8 to match the 0.8 row height used below. Keying on
            // plankWidth re-wraps when the available width changes.
            wrapOntoPlanks(groups(shelf.books, boxSets.keys), { groupWidth(it, 0.8f) }, SPINE_GAP, plankWidth)
        }
        val shelfSeries = remember(shelf.books) {
            // Books without a primary series are skipped. Series keep the order in which they
            // first appear.
            shelf.books.mapNotNull { it.item.primarySeries()?.series }.distinctBy { it.id }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("open"),
            state = state,
            contentPadding = PaddingValues(start = 20.dp, top = Gap.item, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Gap.group),
        ) {
            // The chips are shown only when the shelf holds more than one series, so they only
            // appear when there is another series to jump to.
            if (shelfSeries.size > 1) {
                item(key = "chips") {
                    ChipFlowRow(Modifier.testTag("chips")) {
                        for (series in shelfSeries) {
                            SpineChip(series.name, false, {
                                // The chips take the first list item, so planks start at index 1.
                                val plank = planks.indexOfFirst { p ->
                                    p.any { g -> g.books.any { it.item.primarySeries()?.series?.id == series.id } }
                                }
                                // Does nothing when no plank holds a book of this series.
                                if (plank >= 0) scope.launch { state.animateScrollToItem(plank + 1) }
                            })
                        }
                    }
                }
            }
            items(planks.size, key = { "plank:$it" }) { index ->
                val plank = planks[index]
                // A plank with a box set grows by SLIP_HEAD so the slipcase heading fits above the
                // spines.
                val hasBox = plank.any { it.boxId != null }
                val shape = RoundedCornerShape(14.dp)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(Night.dusk)
                        .border(1.dp, Night.border, shape)
                        .testTag("openplank:$index")
                        .padding(vertical = 12.dp),
                ) {
                    Row(
                        Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .height(bookcaseRowHeight * 0.8f + if (hasBox) SLIP_HEAD else 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        for (group in plank) {
                            if (group.boxId == null) {
                                // single() throws unless every group without a box holds exactly
                                // one book.
                                val book = group.books.single()
                                OpenSpine(
                                    book,
                                    selectedId,
                                    formats,
                                    book.item.copy.id,
                                    book.item.copy.format == BookFormat.HARDCOVER,
                                    onBookClick,
                                )
                            } else {
                                // The whole slipcase is drawn as hardcover if any one of its books
                                // is.
                                val hardcover = group.books.any { it.item.copy.format == BookFormat.HARDCOVER }
                                // Falls back to "Box set" when the box id is missing from boxSets.
                                Slipcase(boxSets[group.boxId]?.title ?: "Box set") {
                                    for (book in group.books) {
                                        // Spines inside a slipcase pass the box id rather than
                                        // their own copy id.
                                        OpenSpine(book, selectedId, formats, group.boxId, hardcover, onBookClick)
                                    }
                                }
                            }
                        }
                    }
                    Box(
                        Modifier
                            .padding(horizontal = 8.dp)
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Night.candle),
                    )
                }
            }
        }
    }
}
