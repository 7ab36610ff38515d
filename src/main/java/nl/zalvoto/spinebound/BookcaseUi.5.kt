package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.BookFormat

/** Row height: the tallest series spine, scaled, plus a little headroom. */
private val bookcaseRowHeight: Dp =
    (SeriesSpineHeights.max() * 2.07f).dp + 6.dp

private val SPINE_GAP: Dp = 3.dp

/** A shelf section: the header with name, count and order controls, then the
 *  plank with its spines, its lip and the position track. */
@Composable
fun ShelfSection(
    section: BookcaseShelf,
    row: LazyListState,
    filter: String?,
    digital: Map<String, BookFormat>,
    boxes: Set<String>,
    editable: Boolean,
    drag: Drag?,
    highlightIndex: Int?,
    onPlank: (Rect) -> Unit,
    onSpine: (String, Rect?) -> Unit,
    onOpenBook: (String) -> Unit,
    onReset: (String) -> Unit,
    onSortIntoShelves: () -> Unit,
    selectedBoxSetId: String? = null,
    onPositioned: () -> Unit = {},
) {
    // byId is read once and shared by the slip check and every spine item.
    val byId = LocalBoxSets.current.byId
    Column(
        modifier = Modifier.testTag("section:${section.name}"),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        // The minimum height keeps the header the same height whether or not a button is shown.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("head:${section.name}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With fill = false the name takes only the width it needs, and a long name is
            // ellipsised before it pushes the count off.
            Text(
                text = section.name,
                style = MaterialTheme.typography.titleMedium,
                color = if (section.id == null) Night.muted else Night.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(
                text = "  ${section.books.size}",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted,
            )
            // This takes the leftover width, so the order controls sit at the end of the header.
            Spacer(Modifier.weight(1f))
            // Order controls at the end of the header.
            when {
                // This branch comes first, so the unsorted shelf never shows the manual or
                // automatic controls, even when editable.
                section.id == null -> {
                    // Unsorted shelf: offer sorting only when it holds books.
                    if (section.books.isNotEmpty()) {
                        TextButton(onClick = onSortIntoShelves) { Text("Sort into shelves") }
                    }
                }
                // When not editable, a sorted shelf shows no order controls at all.
                editable -> if (section.manual) {
                    Text(
                        text = "Manual order · ",
                        style = MaterialTheme.typography.bodySmall,
                        color = Night.muted,
                    )
                    // section.id cannot be null in this branch, since the first branch took null.
                    // The let hands the shelf id to onReset.
                    TextButton(
                        onClick = { section.id?.let(onReset) },
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) { Text("Reset to automatic") }
                } else {
                    Text("Automatic", style = MaterialTheme.typography.bodySmall, color = Night.muted)
                }
            }
        }

        // The plank, with a dashed candle outline while a drop position is highlighted.
        val plankShape = RoundedCornerShape(14.dp)
        // The order matters: the clip comes before the background and border so both follow the
        // rounded corners. onGloballyPositioned sits before the padding, so onPlank gets the
        // plank's full outer bounds, while only the content is inset by 12dp.
        val plankModifier = Modifier
            .fillMaxWidth()
            .clip(plankShape)
            .background(Night.dusk)
            .border(width = 1.dp, color = Night.border, shape = plankShape)
            .then(
                if (highlightIndex != null)
                    Modifier.drawBehind {
                        // The dash lengths are pixels, not dp: 12 drawn, 8 skipped.
                        drawRoundRect(
                            color = Night.candle,
                            cornerRadius = CornerRadius(14.dp.toPx()),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
                            ),
                        )
                    }
                else Modifier,
            )
            .onGloballyPositioned { onPlank(it.boundsInRoot()) }
            .testTag("plank:${section.name}")
            .padding(top = 12.dp, bottom = 12.dp)
        Column(
            modifier = plankModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Slip headroom is added only when some book's box set id is also found in byId. An id
            // with no entry adds no height.
            val heightExtra =
                if (section.books.any { book ->
                        book.item.copy.boxSetId.let { id -> id != null && byId.containsKey(id) }
                    })
                    SLIP_HEAD else 0.dp
            // If the tallest series spine were 100, the row would be 100 × 2.07 + 6 = 213dp, plus
            // SLIP_HEAD when a known box set is present.
            val rowHeight = bookcaseRowHeight + heightExtra
            // An empty shelf still shows a 96dp dashed area, so the plank keeps a visible drop
            // target and reports real bounds.
            if (section.books.isEmpty()) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxWidth()
                        .height(96.dp)
                        .drawBehind {
                            drawRoundRect(
                                color = Night.outline,
                                cornerRadius = CornerRadius(10.dp.toPx()),
                                style = Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(10f, 8f),
                                    ),
                                ),
                            )
                        }
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Drag books here. Ebooks and audiobooks don't stand on a shelf.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Night.muted,
                    )
                }
            } else {
                // Fixed row height; items bottom-align so shorter spines stand on the plank.
                // Groups are memoised on the books and the boxes.
                val groups = remember(section.books, boxes) { groups(section.books, boxes) }
                // The scroll state comes from the caller, so the position survives recomposition
                // and is shared with edgeFade and PositionTrack.
                LazyRow(
                    state = row,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight)
                        .edgeFade(row),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                ) {
                    // Keying on the group key keeps each item's identity when groups move, so a
                    // reorder does not rebuild every spine.
                    items(groups, key = { it.key }) { group ->
                        spineItemContent(
                            group = group,
                            byId = byId,
                            drag = drag,
                            onSpine = onSpine,
                            filter = filter,
                            digital = digital,
                            onOpenBook = onOpenBook,
                            selectedBoxSetId = selectedBoxSetId,
                        )
                    }
                }
                // The plank's lip.
                Box(
                    Modifier
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Night.candle),
                )
                // The track gets the book count of each group and the shelf's total book count.
                PositionTrack(
                    row,
                    groups.map { it.books.size },
                    section.books.size,
                    onPositioned,
                )
            }
        }
    }
}
