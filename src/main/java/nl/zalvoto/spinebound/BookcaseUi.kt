package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.Shelf
import nl.zalvoto.spinebound.shared.automaticShelfOrder
import nl.zalvoto.spinebound.shared.bookcaseOrder
import nl.zalvoto.spinebound.shared.isManualShelf

private const val NO_SHELF = ""

private const val OPEN_SCALE = 0.80f

/** Fixed height for every bookcase row so shelves line up, even on their own. */
val bookcaseRowHeight = (seriesSpineHeights.max() * 2.07f).dp + 6.dp

/** Small gap between spines in the bookcase, so they do not touch — like real books. */
private val SPINE_GAP = 3.dp

/** Per-shelf ordering decision. */
@Composable
fun shelfOrderEnabled(app: SpineboundApp): Boolean {
    val sync by app.sync.status.collectAsState()
    return !sync.connected || sync.shelfpos
}

/** Switches between the overview and the bookcase view. */
@Composable
fun ShelfModeSwitch(
    bookcase: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(Gap.item)) {
        SpineChip("Overview", !bookcase, { onChange(false) })
        SpineChip("Bookcase", bookcase, { onChange(true) })
    }
}

/** Spine width from the page count, kept within bounds; unknown counts get a default width. */
fun bookcaseSpineWidth(pages: Int?): Dp =
    pages?.takeIf { it > 0 }?.let { (it / 16f).coerceIn(18f, 44f).dp } ?: 20.dp

/** Spine height in the bookcase, stable per key; hardcovers are a little taller. */
fun bookcaseSpineHeight(key: String, hardcover: Boolean): Dp =
    (seriesSpineHeights[(key.hashCode() and 0x7fffffff) % seriesSpineHeights.size] * 2.07f).dp +
        (if (hardcover) 6 else 0).dp

/** A series' deterministic bookcase colour. */
fun bookcaseFill(seriesOrWorkId: String): Color = onArch(spineColor(seriesOrWorkId))

/** Groups consecutive books of the same box set together. */
private fun groups(books: List<BrowseItem>, boxes: Set<String>): List<SpineGroup> {
    val result = mutableListOf<SpineGroup>()
    for (book in books) {
        // Box set ids not in boxes count as no box, so those books each form their own group.
        val box = book.item.copy.boxSetId?.takeIf(boxes::contains)
        val last = result.lastOrNull()
        // Only adjacent books merge, so a box set split by another book becomes two groups.
        if (box != null && last?.boxId == box) {
            result[result.lastIndex] = SpineGroup(box, last.books + book)
        } else {
            result.add(SpineGroup(box, listOf(book)))
        }
    }
    return result
}

/** The whole collection laid out as the user's shelves, plus the unshelved remainder. */
fun bookcaseShelves(
    all: List<BrowseItem>,
    shelves: List<Shelf>,
): List<BookcaseShelf> {
    val physical =
        all.filter { !it.item.copy.format.isDigital && it.item.copy.status != CopyStatus.BORROWED && it.item.copy.status != CopyStatus.REMOVED }
    val byShelf = physical.groupBy { book -> book.item.copy.shelfId }
    val shelvedIds = shelves.map { it.id }.toSet()

    val rows = shelves.map { shelf ->
        val items = byShelf[shelf.id].orEmpty()
        val itemsById = items.associateBy { it.item.copy.id }
        // Maps the ordered items back to their BrowseItem by copy id; getValue throws if the
        // ordering returns a copy not among this shelf's items.
        val ordered = bookcaseOrder(items.map { it.item }).map { itemsById.getValue(it.copy.id) }
        BookcaseShelf(shelf.id, shelf.name, ordered, isManualShelf(items.map { it.item }))
    }
    // Books whose shelf id names no listed shelf are treated like unshelved ones.
    val orphaned = physical.filter { book ->
        book.item.copy.shelfId == null || book.item.copy.shelfId !in shelvedIds
    }.sortedWith { a, b -> automaticShelfOrder.compare(a.item, b.item) }
    val unfiled = BookcaseShelf(
        id = null,
        name = "Not on a shelf",
        books = orphaned,
        manual = false,
    )
    // The unfiled row appears when some books have no known shelf, or when there are no shelves at
    // all, so the bookcase never comes back empty.
    val collection = rows + listOfNotNull(unfiled.takeIf { orphaned.isNotEmpty() || rows.isEmpty() })
    return collection
}
