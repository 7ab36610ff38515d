package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Series
import nl.zalvoto.spinebound.shared.primarySeries

/** Height of one bookcase row: room for the tallest series spine, plus a small margin. */
private val bookcaseRowHeight = (seriesSpineHeights.max() * 2.07f).dp + 6.dp

private fun scrollToSeries(
  shelves: List<List<SpineGroup>>,
  scope: CoroutineScope,
  series: Series,
  state: LazyListState,
) {
  // Scroll to the first shelf holding a book of this series.
  val shelfIndex = shelves.indexOfFirst { shelf ->
    shelf.any { group ->
      group.books.any { member -> primarySeries(member.item)?.series?.id == series.id }
    }
  }
  // indexOfFirst gives -1 when no shelf holds the series, so nothing scrolls. The shelf index is
  // used directly as the list item index.
  if (shelfIndex >= 0) scope.launch { state.animateScrollToItem(shelfIndex) }
}

/** A spine at 80% height that opens its copy when clicked. */
@Composable
private fun OpenSpine(
  item: BrowseItem,
  key: String,
  formats: Map<String, BookFormat>,
  spineKey: String,
  hardcover: Boolean,
  onOpen: (String) -> Unit,
) {
  // Null when the work has no entry in formats.
  val format = formats[item.item.work.id]
  // The 0.8 height factor and the 0.8 fraction argument should stay equal.
  BookcaseSpine(
    item,
    key,
    format,
    (bookcaseSpineHeight(spineKey, hardcover) * 0.8f).dp,
    Modifier.clickable { onOpen(item.item.copy.id) },
    0.8f,
  )
}

/** A small plank showing the copy with up to three neighbours on each side, the copy highlighted. */
@Composable
fun MiniPlank(
  shelf: List<BrowseItem>,
  copyId: String,
  categoryKey: String?,
  modifier: Modifier = Modifier,
) {
  val located = shelf.indexOfFirst { it.item.copy.id == copyId }
  // A copy not on this shelf draws nothing at all.
  if (located < 0) return
  // Keeps up to three books on each side of the copy. subList's end is exclusive, hence +4; both
  // ends are clamped, so with located = 1 on a 10-book shelf the window is indices 0 to 4.
  val shown = shelf.subList((located - 3).coerceAtLeast(0), (located + 4).coerceAtMost(shelf.size))

  val shape = RoundedCornerShape(10.dp)
  Column(
    verticalArrangement = Arrangement.Top,
    modifier = modifier
      .testTag("miniplank")
      .clip(shape)
      .background(Night.dusk)
      .border(1.dp, Night.border, shape)
      .padding(vertical = 8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Half a bookcase row, matching the spines drawn at half height.
    Row(
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      modifier = Modifier
        .padding(horizontal = 10.dp)
        .height(bookcaseRowHeight * 0.5f + 6.dp),
      verticalAlignment = Alignment.Bottom,
    ) {
      for (book in shown) {
        BookcaseSpine(
          book,
          categoryKey,
          null,
          (bookcaseSpineHeight(book.item.copy.id, book.item.copy.format == BookFormat.HARDCOVER) * 0.5f).dp,
          heightFraction = 0.5f,
          highlighted = book.item.copy.id == copyId,
        )
      }
    }
    Box(
      Modifier
        .padding(horizontal = 6.dp)
        .fillMaxWidth()
        .height(3.dp)
        .background(Night.candle)
    )
  }
}
