package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import nl.zalvoto.spinebound.shared.BookFormat

/** Height of one shelf row: room for the tallest series spine with clearance, plus a small margin. */
private val bookcaseRowHeight = (seriesSpineHeights.max() * 2.07f).dp + 6.dp

/**
 * This gap spaces spines within a group and groups within a row. The insertion marker uses half of
 * it to sit midway between two spines.
 */
private val SPINE_GAP = 3.dp

/** Bookcase view: the library's books laid out as shelf rows, one per bookshelf. */
@Composable
fun BookcaseScreen(
    app: SpineboundApp,
    modeSwitch: @Composable () -> Unit,
    onOpenBook: (String) -> Unit,
    onEditShelves: () -> Unit,
    onSortIntoShelves: () -> Unit,
    onFocusChange: (String?) -> Unit = {},
    /** Open the bookcase on this book: its shelf row and group are scrolled into view
     *  and the book is highlighted. */
    focus: String? = null,
    onFocusHandled: () -> Unit = {},
) {
    val vm = app.library
    val items by vm.browse.collectAsState(null)
    val allShelves by vm.shelves.collectAsState(null)
    val localMember by vm.localMember.collectAsState(null)
    val boxsets = LocalBoxSets.current.byId
    val editable = shelfOrderEnabled(app)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val lazyState = rememberLazyListState()
    // This is a plain map inside remember, so the states survive recomposition. The focus effect
    // and the LazyRows both getOrPut the same key, so a focus scroll moves the visible row.
    val rowListStates = remember { mutableMapOf<String, LazyListState>() } // per-bookshelf row scroll

    // Root bounds of spines and shelf rows, for hit-testing while dragging.
    val spineRect = remember { mutableStateMapOf<String, Rect>() }   // copy id  -> root rect
    // The shelf row with a null id is stored under "", and lookups compare against (id ?: "") to
    // match.
    val shelfRect = remember { mutableStateMapOf<String, Rect>() }   // shelf id -> root rect
    var canvasOrigin by remember { mutableStateOf(Offset.Zero) }
    var bookcaseDrag by remember { mutableStateOf<Drag?>(null) }

    val density = LocalDensity.current

    // One shelf row per bookshelf.
    val shelfRows = remember(items, allShelves) {
        val list = items ?: return@remember null
        val shelves = allShelves ?: return@remember null
        bookcaseShelves(list, shelves)
    }

    // Format per work id, for digital copies only.
    val formatByWork = remember(items) {
        (items ?: emptyList()).filter { it.item.copy.format.isDigital }.associate { it.item.work.id to it.item.copy.format }
    }
    // The pointerInput(Unit) handlers are created once, so they read the rows through this updated
    // state rather than the rows captured at first composition.
    val latestSections by rememberUpdatedState(shelfRows)

    var highlightBookId by remember { mutableStateOf<String?>(null) }

    // Root coordinates to this box's coordinates.
    fun local(r: Rect): Rect = r.translate(-canvasOrigin)

    // Shelf under the drop point and the slot among its other books: the number of
    // spines whose centre lies left of the drop point.
    fun target(pos: Offset, draggedId: String): Pair<String, Int>? {
        // Returns null when the point lies over no shelf row. If several rects contain it, the
        // first entry wins.
        val shelfId = shelfRect.entries.firstOrNull { local(it.value).contains(pos) }?.key ?: return null
        val others = latestSections?.firstOrNull { (it.id ?: "") == shelfId }?.books.orEmpty()
            .filter { it.item.copy.id != draggedId }
        // Spines with no recorded bounds count as not left of the point. Example: other centres at
        // x 40, 80 and 120 with a drop at x 100 give slot 2.
        val slot = others.count { b -> spineRect[b.item.copy.id]?.let { local(it).center.x < pos.x } == true }
        return shelfId to slot
    }

    // Scroll the focused book's shelf row into view, bring its group near the start of
    // the row, and highlight it for four seconds.
    LaunchedEffect(focus, shelfRows != null) {
        val id = focus ?: return@LaunchedEffect
        val shelves = shelfRows ?: return@LaunchedEffect
        val shelfIdx = shelves.indexOfFirst { s -> s.books.any { it.item.copy.id == id } }
        // A focus id found on no shelf is still reported as handled, so the caller can clear it.
        if (shelfIdx < 0) { onFocusHandled(); return@LaunchedEffect }
        val shelf = shelves[shelfIdx]
        lazyState.scrollToItem(shelfIdx + 1)   // +1 for the header item
        val groups = groups(shelf.books, boxsets.keys)
        val groupIdx = groups.indexOfFirst { g -> g.books.any { it.item.copy.id == id } }
        rowListStates.getOrPut(shelf.id ?: "") { LazyListState() }
            .scrollToItem((groupIdx - 2).coerceAtLeast(0))
        highlightBookId = id
        delay(4_000)
        highlightBookId = null
        onFocusHandled()
    }

    // Drag-near-edge autoscroll: while a spine is dragged, scroll the column when the drag
    // point nears its top/bottom edge, and the shelf row under it when it nears the row's sides.
    val sd = bookcaseDrag
    // Keyed on whether a drag exists, not on its position, so one loop runs per drag. The loop
    // re-reads the drag every tick and ends once it is cleared.
    LaunchedEffect(sd != null) {
        // The edge band is 56dp. At 14px per 16ms tick, scrolling runs at roughly 875px per
        // second.
        val edge = with(density) { 56.dp.toPx() }
        while (true) {
            val cur = bookcaseDrag ?: break
            val sheetViewport = lazyState.layoutInfo.viewportSize.height.toFloat()
            when {
                cur.pos.y < edge -> lazyState.scrollBy(-14f)
                // A zero viewport means the list has not been laid out yet. Without this check the
                // bottom band would cover every position and scroll down at once.
                sheetViewport > 0f && cur.pos.y > sheetViewport - edge -> lazyState.scrollBy(14f)
            }
            val hit = shelfRect.entries.firstOrNull { local(it.value).contains(cur.pos) }
            if (hit != null) {
                val sid = hit.key
                val rr = local(hit.value)
                when {
                    cur.pos.x < rr.left + edge -> rowListStates[sid]?.scrollBy(-14f)
                    cur.pos.x > rr.right - edge -> rowListStates[sid]?.scrollBy(14f)
                }
            }
            delay(16)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { canvasOrigin = it.boundsInRoot().topLeft }
            .pointerInput(Unit) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { down ->
                        if (!editable) return@detectDragGesturesAfterLongPress
                        val hit = spineRect.entries.firstOrNull { local(it.value).contains(down) }
                            ?: return@detectDragGesturesAfterLongPress
                        val book = latestSections?.flatMap { it.books }
                            ?.firstOrNull { it.item.copy.id == hit.key }
                            ?: return@detectDragGesturesAfterLongPress
                        bookcaseDrag = Drag(book, down, down)
                    },
                    onDrag = { change, amount ->
                        val d = bookcaseDrag ?: return@detectDragGesturesAfterLongPress
                        change.consume()
                        bookcaseDrag = d.copy(pos = d.pos + amount)
                    },
                    onDragEnd = {
                        val d = bookcaseDrag
                        bookcaseDrag = null
                        if (d != null) {
                            // Uses the same target() as the insertion marker, so the drop lands
                            // where the marker showed.
                            val target = target(d.pos, d.book.item.copy.id)
                            if (target != null) {
                                vm.reorderBook(target.first, d.book.item.copy.id, target.second, scope) {
                                    // showSnackbar suspends, so the error message is shown from a
                                    // launched coroutine.
                                    scope.launch { snackbar.showSnackbar(it) }
                                }
                            }
                        }
                    },
                    onDragCancel = { bookcaseDrag = null },
                )
            }
    ) {
        BookcaseList(
            lazyState,
            shelfRows ?: emptyList(),
            {
                Column(
                    Modifier.padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "STAND SHELVES",
                            fontFamily = OsFont,
                            fontSize = 10.sp,
                            letterSpacing = 2.sp,
                            color = engInk2,
                            modifier = Modifier.weight(1f),
                        )
                        modeSwitch()
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "one row per bookshelf",
                            fontFamily = FontFamily.Serif,
                            fontStyle = FontStyle.Italic,
                            fontSize = 11.sp,
                            color = engInk2,
                            modifier = Modifier.weight(1f),
                        )
                        SpineTextButton("shelves", onClick = onEditShelves)
                    }
                }
            },
        ) { shelf ->
            val shelfKey = shelf.id ?: ""
            Column(
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { shelfRect[shelfKey] = it.boundsInRoot() },
            ) {
                // Only the row for books without a bookshelf offers "sort into shelves".
                if (shelf.id == null && editable) {
                    SpineTextButton("sort into shelves", onClick = onSortIntoShelves)
                }
                LazyRow(
                    state = rowListStates.getOrPut(shelfKey) { LazyListState() },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                    verticalAlignment = Alignment.Bottom,
                    userScrollEnabled = bookcaseDrag == null,
                ) {
                    items(groups(shelf.books, boxsets.keys)) { group ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            group.books.forEach { item ->
                                val bookId = item.item.copy.id
                                // The dragged spine stays in the layout at zero alpha, so its row
                                // does not reflow under the finger and its slot keeps its place.
                                val isDragging = bookcaseDrag?.book?.item?.copy?.id == bookId
                                BookcaseSpine(
                                    book = item,
                                    memberId = localMember?.id,
                                    format = formatByWork[item.item.work.id],
                                    height = bookcaseSpineHeight(bookId, item.item.copy.format == BookFormat.HARDCOVER),
                                    modifier = Modifier
                                        .onGloballyPositioned { spineRect[bookId] = it.boundsInRoot() }
                                        .alpha(if (isDragging) 0f else 1f)
                                        .clickable(enabled = bookcaseDrag == null) { onOpenBook(bookId) },
                                    highlighted = bookId == highlightBookId,
                                )
                            }
                        }
                    }
                }
            }
        }

        val drag = bookcaseDrag
        if (drag != null) {
            // Insertion marker at the slot the dragged spine would drop into.
            val target = target(drag.pos, drag.book.item.copy.id)
            if (target != null) {
                val (shelfId, slot) = target
                val books = shelfRows?.firstOrNull { (it.id ?: "") == shelfId }?.books
                val others = (books ?: emptyList()).filter { it.item.copy.id != drag.book.item.copy.id }
                val row = shelfRect[shelfId]?.let { local(it) }
                // Spine slot - 1 is the one left of the insertion point and spine slot is the one
                // right of it. Either may be missing at the ends of the row.
                val before = others.getOrNull(slot - 1)?.let { spineRect[it.item.copy.id] }?.let { local(it) }
                val after = others.getOrNull(slot)?.let { spineRect[it.item.copy.id] }?.let { local(it) }
                val markerX: Float? = when {
                    // The marker sits halfway into the gap after the left spine. Example: right
                    // edge 100px with a 6px gap gives x 103.
                    before != null -> before.right + with(density) { SPINE_GAP.toPx() } / 2
                    after != null -> after.left - with(density) { SPINE_GAP.toPx() } / 2
                    // An empty shelf puts the marker 14dp in from the row's left edge.
                    row != null -> row.left + with(density) { 14.dp.toPx() }
                    else -> null
                }
                if (row != null && markerX != null) {
                    Box(
                        Modifier
                            .offset {
                                IntOffset(
                                    (markerX - with(density) { 1.5.dp.toPx() }).roundToInt(),
                                    (row.top + with(density) { 12.dp.toPx() }).roundToInt(),
                                )
                            }
                            .size(width = 3.dp, height = bookcaseRowHeight)
                            .background(
                                Night.candle,
                                RoundedCornerShape(2.dp),
                            )
                    )
                }
            }

            // The floating dragged spine, following the finger.
            val spineHeight = bookcaseSpineHeight(
                drag.book.item.copy.id,
                drag.book.item.copy.format == BookFormat.HARDCOVER
            )
            Box(
                Modifier
                    .offset {
                        IntOffset(
                            // left of the finger, vertically centred on it
                            drag.pos.x.roundToInt() - 20,
                            drag.pos.y.roundToInt() - with(density) { spineHeight.toPx() }.roundToInt() / 2,
                        )
                    }
                    .alpha(0.92f)
            ) {
                BookcaseSpine(
                    book = drag.book,
                    memberId = localMember?.id,
                    format = formatByWork[drag.book.item.work.id],
                    height = spineHeight,
                )
            }
        }

        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter),
        )
    }
}
