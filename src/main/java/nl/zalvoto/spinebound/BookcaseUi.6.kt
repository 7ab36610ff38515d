package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BrowseItem

private fun openShelf(onSelect: (String) -> Unit, shelf: BookcaseShelf) {
    onSelect(shelf.id)
}

/** One book spine on a shelf: reports its bounds, opens the book on tap and dims while dragged. */
@Composable
private fun spine(
    drag: Drag?,
    onSpine: (String, Rect) -> Unit,
    title: String,
    formats: Map<String, BookFormat>,
    onOpenBook: (String) -> Unit,
    selectedId: String?,
    item: BrowseItem,
    heightKey: String,
    hardcover: Boolean,
) {
    val id = item.item.copy.id
    val dragged = drag?.book?.item?.copy?.id == id
    // Keyed on id, so when the id changes or the spine leaves, the old id is reported as Rect.Zero
    // and its stale bounds are not kept.
    DisposableEffect(id) {
        onDispose { onSpine(id, Rect.Zero) }
    }
    BookcaseSpine(
        item,
        title,
        formats[item.item.work.id],
        bookcaseSpineHeight(heightKey, hardcover),
        Modifier
            .onGloballyPositioned { onSpine(id, it.boundsInRoot()) }
            .clickable { onOpenBook(id) }
            .then(if (dragged) Modifier.alpha(0.35f) else Modifier),
        selected = selectedId == id,
    )
}

private fun Modifier.edgeFade(state: LazyListState): Modifier = drawWithContent {
    drawContent()
    val fade = 28.dp.toPx()
    // Each edge fades only when there is more content past it.
    if (state.canScrollForward) {
        drawRect(
            Brush.horizontalGradient(
                listOf(Color.Transparent, Night.dusk), size.width - fade, size.width,
            ),
            topLeft = Offset(size.width - fade, 0f),
            size = Size(fade, size.height),
        )
    }
    if (state.canScrollBackward) {
        drawRect(
            Brush.horizontalGradient(listOf(Night.dusk, Color.Transparent), 0f, fade),
            topLeft = Offset.Zero,
            size = Size(fade, size.height),
        )
    }
}

/** Where the visible part sits along the bookcase: a slim track plus "56–91 of 147". */
@Composable
private fun PositionTrack(
    state: LazyListState,
    shelfCounts: List<Int>,
    total: Int,
    onTapPosition: () -> Unit,
) {
    // The track is hidden when the whole bookcase fits and neither direction can scroll.
    if (!state.canScrollForward && !state.canScrollBackward) return
    val visible = state.layoutInfo.visibleItemsInfo
    if (visible.isEmpty()) return

    // Visible item indices are shelves, so this counts the books before the first visible shelf.
    // For counts [30, 25, 36] with shelf 2 visible, from is 56.
    val from = shelfCounts.take(visible.first().index).sum() + 1
    // This counts books through the last visible shelf; in the example above, to is 91.
    val to = shelfCounts.take(visible.last().index + 1).sum()

    Row(
        modifier = Modifier
            .padding(start = 12.dp, end = 4.dp, top = Gap.item)
            .fillMaxWidth()
            .testTag("track"),
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Night.border)
                .drawBehind {
                    // These are fractions of the whole: 56–91 of 147 starts at 55/147 ≈ 0.37 and
                    // spans 36/147 ≈ 0.24 of the width.
                    val fraction = (from - 1f) / total
                    val width = size.width * (to.toFloat() / total - fraction)
                    drawRect(
                        color = Night.candle,
                        topLeft = Offset(size.width * fraction, 0f),
                        size = Size(width, size.height),
                    )
                },
        )
        Text(
            text = "$from–$to of $total",
            color = Night.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        TextButton(
            onClick = onTapPosition,
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) { Text("Go to…") }
    }
}

/**
 * Lays the content out with width and height swapped and rotates it 90° counter-clockwise.
 */
private fun Modifier.vertical(): Modifier = layout { measurable, constraints ->
    val wasHeight = constraints.maxHeight
    val wasWidth = constraints.maxWidth
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = 0,
            maxWidth = wasHeight,
            minHeight = 0,
            maxHeight = wasWidth,
        ),
    )
    // The content is measured with width and height swapped and this box takes the swapped size.
    // The offset centres it before rotation: a 100×20 placeable in a 20×100 box sits at (-40, 40),
    // so its centre (50, 10) lands on the box centre (10, 50), which the rotation turns about.
    layout(placeable.height, placeable.width) {
        placeable.place(
            x = -(placeable.width - placeable.height) / 2,
            y = (placeable.width - placeable.height) / 2,
        )
    }
}.rotate(-90f)

/**
 * Whole values drop the decimal: 3.0 gives "3" and 2.5 gives "2.5".
 */
private fun number(n: Double): String =
    if (n % 1.0 == 0.0) n.toInt().toString() else n.toString()
