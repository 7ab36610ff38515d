/*
 * Draws the library's physical copies as a bookcase, and lets the user drag a spine to another
 * shelf or slot. bookcaseShelves turns browse items and shelves into one row per shelf, plus an
 * unfiled row, and BookcaseScreen shows those rows in a lazy column of horizontally scrolling
 * spine rows. Each spine and shelf row records its root bounds in shared snapshot maps. The drop
 * helpers translate those bounds by the canvas origin into the same space as the drag point, find
 * the shelf and slot, then move or place the copy through Library and offer an Undo snackbar.
 * Spine width, height and colour come from page counts and string hashes, so a book looks the same
 * every time it is drawn. OpenShelfScreen wraps one shelf's spine groups onto planks that fit the
 * screen width, and MiniPlank shows one copy among its neighbours.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.Series
import nl.zalvoto.spinebound.shared.Shelf
import nl.zalvoto.spinebound.shared.automaticShelfOrder
import nl.zalvoto.spinebound.shared.bookcaseOrder
import nl.zalvoto.spinebound.shared.isManualShelf
import nl.zalvoto.spinebound.shared.primarySeries

/**
 * Key that stands for the shelf row whose id is null, so the unfiled row can be used in
 * string-keyed maps such as shelfRect and rowListStates and in lazy item keys. dropDrag recognises
 * this key by comparing against a literal rather than this constant, so the two have to stay
 * equal.
 */
private const val NO_SHELF = ""

/**
 * Scale of spines on the open-shelf screen. It multiplies spine height, spine width (through
 * BookcaseSpine's scale), plank row height and groupWidth, so the wrapping widths match what is
 * drawn. At 0.80 it also passes BookcaseSpine's scale >= 0.8f check, so open spines keep their
 * lettering.
 */
private const val OPEN_SCALE = 0.80f

/**
 * The heights (in dp, before the bookcase's 2.07 scale) that spines take in turn, so a row of books
 * stands uneven like a real one. The tallest sets the row height.
 */
private val seriesSpineHeights = listOf(64, 72, 68, 78, 70, 75)

/** The colours a spine takes, one per series or work. */
private val spineColors = listOf(Night.candle, Night.moonlight, Night.sage, Night.starlight, Night.error, Night.secondary)

/** Lettering of the bookcase's small-caps header. */
private val OsFont = dmSans

/** The header's quieter ink. */
private val headerInk = Night.muted

/** Fixed height for every bookcase row so shelves line up, even on their own. */
val bookcaseRowHeight = (seriesSpineHeights.max() * 2.07f).dp + 6.dp

/** Small gap between spines in the bookcase, so they do not touch — like real books. */
private val SPINE_GAP = 3.dp

/** Per-shelf ordering decision. */
@Composable
fun shelfOrderEnabled(app: SpineboundApp): Boolean {
    // Shelf ordering is on when sync is not connected, or when it is connected and the status has
    // its shelfpos flag set. The value is collected as state, so callers recompose when the sync
    // status changes.
    val sync by app.sync.status.collectAsState()
    return !sync.connected || sync.shelfpos
}

/** Switches between the overview and the bookcase view. */
@Composable
fun ShelfModeSwitch(
    bookcase: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // Each chip reports the mode it stands for, not a toggle, so tapping the chip that is already
    // selected calls onChange with the current value.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(Gap.item)) {
        SpineChip("Overview", !bookcase, { onChange(false) })
        SpineChip("Bookcase", bookcase, { onChange(true) })
    }
}

/** Spine width from the page count, kept within bounds; unknown counts get a default width. */
fun bookcaseSpineWidth(pages: Int?): Float =
    pages?.takeIf { it > 0 }?.let { (it / 16f).coerceIn(18f, 44f) } ?: 20f

/** Spine height in the bookcase, stable per key; hardcovers are a little taller. */
fun bookcaseSpineHeight(key: String, hardcover: Boolean): Dp =
    (seriesSpineHeights[(key.hashCode() and 0x7fffffff) % seriesSpineHeights.size] * 2.07f).dp +
        (if (hardcover) 6 else 0).dp

/** The spine colour of a series or work, the same every time for one [id]. */
fun spineColor(id: String): Color = spineColors[(id.hashCode() and 0x7fffffff) % spineColors.size]

/** A colour toned a quarter of the way toward the dusk the bookcase stands in. */
fun onArch(color: Color): Color = lerp(color, Night.dusk, 0.25f)

/** A tick at the foot of a spine, for a book its reader has read. */
private fun drawCheck(scope: DrawScope, color: Color) = with(scope) {
    // Every point of the tick is a fraction of the spine width, measured up from the bottom edge,
    // so it stays in proportion on narrow and wide spines. For example, a 20px wide spine puts the
    // points at (5.6, h−9), (9, h−5.6) and (14.8, h−12.4), drawn with a 2px round stroke.
    val w = size.width
    val tick = Path().apply {
        moveTo(w * 0.28f, size.height - w * 0.45f)
        lineTo(w * 0.45f, size.height - w * 0.28f)
        lineTo(w * 0.74f, size.height - w * 0.62f)
    }
    drawPath(tick, color, style = Stroke(width = w * 0.1f, cap = StrokeCap.Round))
}

/** A series' deterministic bookcase colour. */
fun bookcaseFill(seriesOrWorkId: String): Color = onArch(spineColor(seriesOrWorkId))

/** Groups consecutive books of the same box set together. */
private fun groups(books: List<BrowseItem>, boxes: Set<String>): List<SpineGroup> {
    // Books of the same box set are merged only when they are adjacent. For example, A(box X),
    // B(box X), C(no box), D(box X) gives [X: A, B], [none: C], [X: D]. A book with no known box
    // always gets a group of its own, which is what spineItemContent's single() depends on.
    val result = mutableListOf<SpineGroup>()
    for (book in books) {
        // Box set ids that are not in boxes are dropped, so a copy whose box set is unknown is
        // laid out as a lone spine.
        val box = book.item.copy.boxSetId?.takeIf(boxes::contains)
        val last = result.lastOrNull()
        // Only a non-null box id can match the last group, so books without a box are never
        // merged.
        if (box != null && last?.boxId == box) {
            // The last group is replaced by a new one holding one more book, so groups already
            // handed out are not changed.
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
    // Digital copies, and copies marked borrowed or removed, are left out here, so they appear in
    // no row at all.
    val physical =
        all.filter { !it.item.copy.format.isDigital && it.item.copy.status != CopyStatus.BORROWED && it.item.copy.status != CopyStatus.REMOVED }
    // Copies are grouped by shelf id, and copies with no shelf land under the null key. Rows only
    // read the keys of known shelves, so the null group is not used for rows.
    val byShelf = physical.groupBy { book -> book.item.copy.shelfId }
    // The set of known shelf ids, used to find copies whose shelfId points at a shelf that is no
    // longer in the list.
    val shelvedIds = shelves.map { it.id }.toSet()

    // One row per shelf, in the order the shelves come in, including shelves that hold no books.
    val rows = shelves.map { shelf ->
        val items = byShelf[shelf.id].orEmpty()
        // bookcaseOrder works on the inner items, and its result is mapped back to BrowseItems by
        // copy id. getValue throws if bookcaseOrder ever returns a copy that was not in its input.
        val itemsById = items.associateBy { it.item.copy.id }
        val ordered = bookcaseOrder(items.map { it.item }).map { itemsById.getValue(it.copy.id) }
        // Whether the row counts as manual is decided by isManualShelf on that shelf's own items.
        BookcaseShelf(shelf.id, shelf.name, ordered, isManualShelf(items.map { it.item }))
    }
    // Copies with no shelf id, or with a shelf id that is missing from shelves, go to the unfiled
    // row, sorted with automaticShelfOrder.
    val orphaned = physical.filter { book ->
        book.item.copy.shelfId == null || book.item.copy.shelfId !in shelvedIds
    }.sortedWith { a, b -> automaticShelfOrder.compare(a.item, b.item) }
    // The unfiled row has a null id, which the rest of the file maps to NO_SHELF. It is never
    // manual.
    val unfiled = BookcaseShelf(
        id = null,
        name = "Not on a shelf",
        books = orphaned,
        manual = false,
    )
    // The unfiled row is added when it holds books, or when there are no shelves at all. So with
    // no shelves and no physical books the result is one empty "Not on a shelf" row. When shelves
    // exist and every copy is shelved, there is no unfiled row.
    val collection = rows + listOfNotNull(unfiled.takeIf { orphaned.isNotEmpty() || rows.isEmpty() })
    return collection
}

/** Bookcase view: the library's books laid out as shelf rows, one per bookshelf. */
@Composable
fun BookcaseScreen(
    app: SpineboundApp,
    modeSwitch: @Composable () -> Unit,
    onOpenBook: (String) -> Unit,
    onEditShelves: () -> Unit,
    onSortIntoShelves: () -> Unit,
    /** Opens one shelf (null: the books on no shelf) on its own screen. */
    onOpenShelf: (String?) -> Unit = {},
    /** Open the bookcase on this book: its shelf row and group are scrolled into view
     *  and the book is highlighted. */
    focus: String? = null,
    onFocusHandled: () -> Unit = {},
) {
    val library = app.library
    // The flows are collected with a null start value, so null means "not loaded yet". shelfRows
    // stays null until both browse and shelves have a value.
    val items by library.browse.collectAsState(null)
    val allShelves by library.shelves.collectAsState(null)
    val localMember by library.localMember.collectAsState(null)
    // Box sets by id. Only the key set is used here, to decide which copies group into a slipcase.
    val boxsets = LocalBoxSets.current.byId
    val editable = shelfOrderEnabled(app)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val lazyState = rememberLazyListState()
    // A plain remembered map of row scroll states, keyed by shelf key. getOrPut here and in the
    // focus effect hands out the same instance, so scrolling a row from the effect moves the row
    // that is on screen.
    val rowListStates = remember { mutableMapOf<String, LazyListState>() } // per-bookshelf row scroll

    // Root bounds of spines and shelf rows, for hit-testing while dragging.
    val spineRect = remember { mutableStateMapOf<String, Rect>() }   // copy id  -> root rect
    val shelfRect = remember { mutableStateMapOf<String, Rect>() }   // shelf id -> root rect
    // Root position of the outer Box, written by onGloballyPositioned. It is passed to the drag
    // handler as a state object, so the handler always reads the latest value.
    val canvasOriginState = remember { mutableStateOf(Offset.Zero) }
    var canvasOrigin by canvasOriginState
    // The current drag, or null. The drag handler writes it, and the overlay, the autoscroll loop
    // and the row scroll lock read it.
    val dragState = remember { mutableStateOf<Drag?>(null) }
    var bookcaseDrag by dragState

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
    // rememberUpdatedState lets target() and the drag handler read the newest rows without
    // restarting when the rows change.
    val sectionsState = rememberUpdatedState(shelfRows)
    val latestSections by sectionsState

    // Copy id drawn with an outline after a focus request, cleared by the focus effect.
    var highlightBookId by remember { mutableStateOf<String?>(null) }

    // Root coordinates to this box's coordinates.
    fun local(r: Rect): Rect = r.translate(-canvasOrigin)

    // Shelf under the drop point and the slot among its other books: the number of
    // spines whose centre lies left of the drop point.
    fun target(pos: Offset, draggedId: String): Pair<String, Int>? {
        val shelfId = shelfRect.entries.firstOrNull { local(it.value).contains(pos) }?.key ?: return null
        // Rows are matched by key, with the null row id mapped to NO_SHELF, so the unfiled row can
        // be a target too.
        val others = latestSections?.firstOrNull { (it.id ?: NO_SHELF) == shelfId }?.books.orEmpty()
            .filter { it.item.copy.id != draggedId }
        val slot = others.count { b -> spineRect[b.item.copy.id]?.let { local(it).center.x < pos.x } == true }
        return shelfId to slot
    }

    // Scroll the focused book's shelf row into view, bring its group near the start of
    // the row, and highlight it for four seconds.
    LaunchedEffect(focus, shelfRows != null) {
        val id = focus ?: return@LaunchedEffect
        val shelves = shelfRows ?: return@LaunchedEffect
        // A copy that is in no row, such as a digital, borrowed or removed copy, cannot be shown,
        // so the request is marked handled at once.
        val shelfIdx = shelves.indexOfFirst { s -> s.books.any { it.item.copy.id == id } }
        if (shelfIdx < 0) { onFocusHandled(); return@LaunchedEffect }
        val shelf = shelves[shelfIdx]
        // The header is item 0 of the column, so shelf i is item i + 1.
        lazyState.scrollToItem(shelfIdx + 1)   // +1 for the header item
        val groups = groups(shelf.books, boxsets.keys)
        val groupIdx = groups.indexOfFirst { g -> g.books.any { it.item.copy.id == id } }
        // The row scrolls to two groups before the focused one, so a little context stays visible.
        // For example, group 5 scrolls to item 3, and groups 0 and 1 scroll to item 0. getOrPut
        // creates the state if the row has not composed yet, and the row then uses that same
        // state.
        rowListStates.getOrPut(shelf.id ?: NO_SHELF) { LazyListState() }
            .scrollToItem((groupIdx - 2).coerceAtLeast(0))
        highlightBookId = id
        // The highlight lasts four seconds, and only after that is the focus reported handled.
        delay(4_000)
        highlightBookId = null
        onFocusHandled()
    }

    // Drag-near-edge autoscroll: while a spine is dragged, scroll the column when the drag
    // point nears its top/bottom edge, and the shelf row under it when it nears the row's sides.
    // Keyed on whether a drag exists, not on its position, so one loop runs per drag. The loop
    // re-reads the drag every tick and ends once it is cleared.
    LaunchedEffect(bookcaseDrag != null) {
        // The edge band is 56dp. Each tick of about 16ms moves the column or the row by 14px while
        // the drag point sits inside a band.
        val edge = with(density) { 56.dp.toPx() }
        while (true) {
            // Reading the drag state on each tick picks up the latest finger position. Leaving the
            // loop once the drag is null ends the effect's work.
            val cur = bookcaseDrag ?: break
            val sheetViewport = lazyState.layoutInfo.viewportSize.height.toFloat()
            when {
                cur.pos.y < edge -> lazyState.scrollBy(-14f)
                // The viewport is 0 before the first layout, and the check stops a bottom scroll
                // from firing then.
                sheetViewport > 0f && cur.pos.y > sheetViewport - edge -> lazyState.scrollBy(14f)
            }
            // The row under the drag point scrolls sideways only when it already has a remembered
            // row state.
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

    // The origin is recorded on this Box, and every rect used for hit-testing is taken relative to
    // it. The pointer input is keyed on editable, so the handler restarts when shelf ordering is
    // switched on or off.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { canvasOrigin = it.boundsInRoot().topLeft }
            // A long press on a spine picks it up; the drop moves it, with an Undo. The handler reads
            // the Initial pass, so the lists underneath don't scroll away with the dragged book.
            .pointerInput(editable, BookcaseDragHandler(spineRect, canvasOriginState, sectionsState, dragState, editable, scope, shelfRect, snackbar, library))
    ) {
        // Until the rows load, the list shows only its header.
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
                        // Small-caps heading, with the mode switch at the end of the same row.
                        Text(
                            "STAND SHELVES",
                            fontFamily = OsFont,
                            fontSize = 10.sp,
                            letterSpacing = 2.sp,
                            color = headerInk,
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
                            color = headerInk,
                            modifier = Modifier.weight(1f),
                        )
                        // Opens the shelf editor through onEditShelves.
                        SpineTextButton("shelves", onClick = onEditShelves)
                    }
                }
            },
        ) { shelf ->
            val shelfKey = shelf.id ?: NO_SHELF
            // The bounds of the whole column, meaning the name button and the spine row, are
            // stored under the shelf key and serve as that shelf's drop region.
            Column(
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { shelfRect[shelfKey] = it.boundsInRoot() },
            ) {
                // The shelf's name opens it on its own screen.
                SpineTextButton(shelf.name) { onOpenShelf(shelf.id) }
                // Sorting is offered only on the unfiled row, and only while shelf ordering is on.
                if (shelf.id == null && editable) {
                    SpineTextButton("sort into shelves", onClick = onSortIntoShelves)
                }
                // Each row keeps the state kept in rowListStates. User scrolling is switched off
                // during a drag so the finger does not scroll the row, while the autoscroll loop
                // still scrolls it from code.
                LazyRow(
                    state = rowListStates.getOrPut(shelfKey) { LazyListState() },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                    verticalAlignment = Alignment.Bottom,
                    userScrollEnabled = bookcaseDrag == null,
                ) {
                    // Groups are recomputed on every composition of the row, from the current box
                    // set keys.
                    items(groups(shelf.books, boxsets.keys)) { group ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            group.books.forEach { item ->
                                val bookId = item.item.copy.id
                                // The dragged spine is drawn with alpha 0 while its floating copy
                                // follows the finger. It still takes up its space and keeps
                                // reporting its rect, which is why target() filters it out.
                                val isDragging = bookcaseDrag?.book?.item?.copy?.id == bookId
                                BookcaseSpine(
                                    item = item,
                                    readingKey = localMember?.id,
                                    format = formatByWork[item.item.work.id],
                                    height = bookcaseSpineHeight(bookId, item.item.copy.format == BookFormat.HARDCOVER),
                                    modifier = Modifier
                                        .onGloballyPositioned { spineRect[bookId] = it.boundsInRoot() }
                                        .alpha(if (isDragging) 0f else 1f)
                                        .clickable(enabled = bookcaseDrag == null) { onOpenBook(bookId) },
                                    outlined = bookId == highlightBookId,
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
                val books = shelfRows?.firstOrNull { (it.id ?: NO_SHELF) == shelfId }?.books
                val others = (books ?: emptyList()).filter { it.item.copy.id != drag.book.item.copy.id }
                val row = shelfRect[shelfId]?.let { local(it) }
                // before is the spine just left of the slot and after is the spine at the slot,
                // both in local coordinates when their rects are known.
                val before = others.getOrNull(slot - 1)?.let { spineRect[it.item.copy.id] }?.let { local(it) }
                val after = others.getOrNull(slot)?.let { spineRect[it.item.copy.id] }?.let { local(it) }
                // The marker goes in the middle of the gap after the previous spine. If there is
                // none, it goes in the gap before the next spine, and otherwise 14dp into the row.
                // For example, with before.right at 200px, a 3dp gap and a density of 2, the
                // marker sits at 203px.
                val markerX: Float? = when {
                    before != null -> before.right + with(density) { SPINE_GAP.toPx() } / 2
                    after != null -> after.left - with(density) { SPINE_GAP.toPx() } / 2
                    row != null -> row.left + with(density) { 14.dp.toPx() }
                    else -> null
                }
                // The 3dp marker is centred on markerX by taking 1.5dp off it. It starts 12dp
                // below the row's top and is one row tall.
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
                        // The offsets are in pixels. The spine sits 20px left of the finger and is
                        // centred on it vertically by taking off half its height.
                        IntOffset(
                            // left of the finger, vertically centred on it
                            drag.pos.x.roundToInt() - 20,
                            drag.pos.y.roundToInt() - with(density) { spineHeight.toPx() }.roundToInt() / 2,
                        )
                    }
                    .alpha(0.92f)
            ) {
                BookcaseSpine(
                    item = drag.book,
                    readingKey = localMember?.id,
                    format = formatByWork[drag.book.item.work.id],
                    height = spineHeight,
                )
            }
        }

        // Shows the move and undo messages that dropDrag sends to this host.
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter),
        )
    }
}

// Drag offset helpers, the lookup of the shelf and position a dragged book is dropped on, and the
// drop handling that moves the book and offers an undo.
private fun currentOffset(state: MutableState<Offset>) = state.value

/**
 * Writes a new value into the offset state, which readers through currentOffset then see.
 */
private fun setCurrentOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun dragValue(state: MutableState<Drag?>) = state.value

/**
 * Reads the current rows from the state, or null while they are not loaded.
 */
internal fun shelvesFrom(state: State<List<BookcaseShelf>?>) = state.value

/**
 * Turns a root rect into local coordinates by subtracting the offset held in the state, the same
 * translation as local() in BookcaseScreen.
 */
internal fun adjustedRect(dragOffsetState: MutableState<Offset>, rect: Rect): Rect =
    rect.translate(-currentOffset(dragOffsetState))

private fun textValue(state: MutableState<String>) = state.value

/**
 * Finds the shelf region that contains the drop point, then the index among the other spines on
 * it. The index is that of the first spine whose centre lies right of the point. For example,
 * centres at 40, 70 and 100 with a drop at 85 give index 2. When no measured spine lies to the
 * right, the index goes after the last measured spine, or to the end if none are measured. For
 * example, five books with only the first three measured give index 3.
 */
private fun findDropTarget(
    shelfRects: SnapshotStateMap<String, Rect>,
    dragOffsetState: MutableState<Offset>,
    shelvesState: State<List<BookcaseShelf>?>,
    bookRects: SnapshotStateMap<String, Rect>,
    pos: Offset,
    copyId: String,
): Pair<String, Int>? {
    val entry = shelfRects.entries.firstOrNull {
        adjustedRect(dragOffsetState, it.value).contains(pos)
    } ?: return null
    val sid = entry.key
    // The row is matched by key with the null id mapped to NO_SHELF, and a missing row gives an
    // empty list, so the index becomes 0.
    val shelf = shelvesFrom(shelvesState)?.find { (it.id ?: NO_SHELF) == sid }
    val others = (shelf?.books ?: emptyList()).filter { it.item.copy.id != copyId }
    var idx = others.indexOfFirst {
        val r = bookRects[it.item.copy.id]
        r != null && adjustedRect(dragOffsetState, r).center.x > pos.x
    }
    if (idx < 0) {
        val last = others.indexOfLast { bookRects[it.item.copy.id] != null }
        idx = if (last >= 0) last + 1 else others.size
    }
    return sid to idx
}

/**
 * Called when a drag ends. The manual parameter here is the screen's ordering switch, and it
 * decides between placing at an index and a plain move. The move runs in scope, and after it
 * succeeds the snackbar offers to undo it.
 */
internal fun dropDrag(
    manual: Boolean,
    scope: CoroutineScope,
    shelfRects: SnapshotStateMap<String, Rect>,
    dragOffsetState: MutableState<Offset>,
    shelvesState: State<List<BookcaseShelf>?>,
    bookRects: SnapshotStateMap<String, Rect>,
    snackbar: SnackbarHostState,
    lib: Library,
    drag: Drag,
) {
    // If no shelf lies under the drop point, nothing happens.
    val target = findDropTarget(shelfRects, dragOffsetState, shelvesState, bookRects, drag.pos, drag.book.item.copy.id) ?: return
    // The shelf without an id is keyed by an empty string.
    val targetShelfId = if (target.first == "") null else target.first
    val toIndex = target.second
    val copyId = drag.book.item.copy.id
    // The shelf is looked up again by its nullable id. If the rows changed since the drag began
    // and it is gone, the drop is dropped.
    val targetShelf = shelvesFrom(shelvesState)?.find { it.id == targetShelfId } ?: return
    val targetManual = targetShelf.manual
    val sameShelf = targetShelfId == drag.fromShelf
    // A drop on the shelf the book came from counts only as a reorder, which needs ordering
    // switched on and a real shelf. In any other same-shelf case nothing changes and no snackbar
    // appears.
    if (sameShelf && (!manual || targetShelfId == null)) return
    scope.launch {
        try {
            // A copy is placed at an index only on a real shelf while ordering is on. Otherwise it
            // is simply moved, and its position is left to Library.
            if (targetShelfId != null && manual) lib.placeOnShelf(copyId, targetShelfId, toIndex)
            else lib.moveToShelf(setOf(copyId), targetShelfId)
        } catch (e: Throwable) {
            // A failed move shows the exception's message, or a fallback, and offers no Undo.
            snackbar.showSnackbar(e.message ?: "Couldn't move the book")
            return@launch
        }
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped. The text
        // says "on" for a reorder within one shelf and "to" for a move.
        val result = snackbar.showSnackbar(
            if (sameShelf)
                "Moved on ${targetShelf.name}"
            else
                "Moved to ${targetShelf.name}",
            actionLabel = "Undo",
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) {
            try {
                // If the drop placed the copy by index on a shelf that was automatic before, that
                // shelf is reset to automatic order before the copy goes back.
                if (targetShelfId != null && manual && !targetManual) lib.resetShelfOrder(targetShelfId)
                // The copy returns to its old index only when its origin was a real, manual shelf
                // and ordering is on. Otherwise it is moved back to its origin shelf, where null
                // means the unfiled row.
                if (drag.fromShelf != null && manual && drag.fromManual) lib.placeOnShelf(copyId, drag.fromShelf, drag.fromIndex)
                else lib.moveToShelf(setOf(copyId), drag.fromShelf)
            } catch (e: Throwable) {
                // A failed undo is reported, since the book stays where it was dropped.
                snackbar.showSnackbar(e.message ?: "Couldn't undo the move")
            }
        }
    }
}

/**
 * Title row of the bookcase screen with its action button, followed by
 * the caller's extra header content.
 */
@Composable
private fun BookcaseScreenHeader(
    content: @Composable () -> Unit,
    onAction: () -> Unit,
) {
    // The "Bookcase" title and an "Add" button that calls onAction, with the caller's content
    // placed below.
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Bookcase",
                modifier = Modifier.weight(1f),
                color = Night.text,
                style = MaterialTheme.typography.headlineMedium,
            )
            TextButton(onClick = onAction) { Text("Add") }
        }
        content()
    }
}

/**
 * One shelf of the bookcase screen, wired to the screen's drag, bounds
 * and selection state.
 */
@Composable
private fun BookcaseScreenSection(
    section: BookcaseShelf,
    rowStates: MutableMap<String, LazyListState>,
    shelfLabels: Map<String, BookFormat>,
    pending: Map<String, Any?>,
    editing: Boolean,
    onOpenBook: (String) -> Unit,
    scope: CoroutineScope,
    library: Library,
    onAddBook: () -> Unit,
    onSelectShelf: (String?) -> Unit,
    selectedMember: State<Member?>,
    drag: MutableState<Drag?>,
    shelfBounds: SnapshotStateMap<String, Rect>,
    bookBounds: SnapshotStateMap<String, Rect>,
    highlighted: MutableState<String?>,
    target: (Offset, String) -> Pair<String, Int>?,
) {
    // Section key, with the unfiled row mapped to NO_SHELF, for the row state and the bounds map.
    val id = section.id ?: NO_SHELF
    // The row state comes from the shared map, so other code scrolling the row by key reaches this
    // instance.
    val rowState = rowStates.getOrPut(id) { LazyListState() }
    val memberId = selectedMember.value?.id
    val dragging = drag.value
    // The drop slot is only shown on the shelf the dragged book would land on.
    val dropIndex = drag.value?.let { current ->
        target(current.pos, current.book.item.copy.id)
            ?.takeIf { it.first == id }
            ?.second
    }
    // The callbacks are remembered so their identity stays stable across recompositions.
    // onShelfBounds is re-created only when the section key changes.
    val onShelfBounds = remember<(Rect) -> Unit>(id) { { rect -> shelfBounds[id] = rect } }
    // A null or Rect.Zero rect removes the entry. spine() reports Rect.Zero when it leaves
    // composition, so spines scrolled out of the lazy row stop being hit-tested.
    val onBookBounds = remember<(String, Rect?) -> Unit> {
        { bookId, rect ->
            if (rect == null || rect == Rect.Zero) {
                bookBounds.remove(bookId)
            } else {
                bookBounds[bookId] = rect
            }
        }
    }
    // Passed to ShelfSection as onReset, so "Reset to automatic" ends up in bookcaseLookup.
    val onLookup = remember<(String) -> Unit>(scope, library) {
        { bookId -> launchLookup(scope, library, bookId) }
    }
    val highlightedId = highlighted.value
    // Re-created when the section changes, so it always reports the current shelf id.
    val onSelect = remember<() -> Unit>(onSelectShelf, section) {
        { selectShelf(onSelectShelf, section) }
    }

    // The arguments are positional: pending.keys fills boxes, onLookup fills onReset, onAddBook
    // fills onSortIntoShelves and onSelect fills onPositioned. Reordering ShelfSection's
    // parameters would silently rewire the two () -> Unit slots.
    ShelfSection(
        section,
        rowState,
        memberId,
        shelfLabels,
        pending.keys,
        editing,
        dragging,
        dropIndex,
        onShelfBounds,
        onBookBounds,
        onOpenBook,
        onLookup,
        onAddBook,
        highlightedId,
        onSelect,
    )
}

/**
 * Launches the reset in the given scope without waiting for it.
 */
private fun launchLookup(scope: CoroutineScope, library: Library, id: String) {
    scope.launch { bookcaseLookup(library, id) }
}

/**
 * The section hands this the shelf id from its "Reset to automatic" slot: the shelf goes back to
 * automatic order, and a refusal (shelf order off) is ignored.
 */
private suspend fun bookcaseLookup(library: Library, id: String) {
    // runCatching drops any failure, so a refused reset leaves no trace on screen.
    runCatching { library.resetShelfOrder(id) }
}

/**
 * Reports the shelf's id, where null stands for the unfiled row.
 */
private fun selectShelf(onSelect: (String?) -> Unit, shelf: BookcaseShelf) {
    onSelect(shelf.id)
}

@Composable
fun BookcaseList(
    state: LazyListState,
    sections: List<BookcaseShelf>,
    header: @Composable () -> Unit,
    section: @Composable (BookcaseShelf) -> Unit,
) {
    // The header sits at index 0, so section i is item i + 1, which the focus scroll relies on.
    // Keys are "shelf:" plus the id, and the unfiled row gets "shelf:" followed by NO_SHELF.
    // LazyColumn requires distinct keys, so shelf ids must be distinct.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("bookcase"),
        state = state,
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(Gap.group),
    ) {
        item(key = "head") { header() }
        items(
            count = sections.size,
            key = { index ->
                val s = sections[index]
                "shelf:${s.id ?: NO_SHELF}"
            },
        ) { index -> section(sections[index]) }
    }
}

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
    // Box sets by id, for the slipcase titles and for whether a row needs room for a slipcase
    // head.
    val byId = LocalBoxSets.current.byId
    Column(
        modifier = Modifier.testTag("section:${section.name}"),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        // The header is at least 44dp tall, with the name ellipsised so the count and controls
        // stay visible.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("head:${section.name}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
            // Takes the free space so the order controls end up at the row's end.
            Spacer(Modifier.weight(1f))
            // Order controls at the end of the header.
            when {
                // The unfiled row offers only sorting, and only when it has books. A named shelf
                // shows its order mode only while editing is allowed, and shows nothing otherwise.
                section.id == null -> {
                    // Unsorted shelf: offer sorting only when it holds books.
                    if (section.books.isNotEmpty()) {
                        TextButton(onClick = onSortIntoShelves) { Text("Sort into shelves") }
                    }
                }
                // A manual shelf can be reset through onReset with its id. An automatic one only
                // shows a label.
                editable -> if (section.manual) {
                    Text(
                        text = "Manual order · ",
                        style = MaterialTheme.typography.bodySmall,
                        color = Night.muted,
                    )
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
        // Order matters here: clip, background and border come before the dashed outline. The
        // bounds are read before the padding, so the reported plank includes its padding and is
        // the full drop region.
        val plankModifier = Modifier
            .fillMaxWidth()
            .clip(plankShape)
            .background(Night.dusk)
            .border(width = 1.dp, color = Night.border, shape = plankShape)
            .then(
                if (highlightIndex != null)
                    Modifier.drawBehind {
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
            // When any book belongs to a known box set, the row grows by SLIP_HEAD so the slipcase
            // above the spines fits.
            val heightExtra =
                if (section.books.any { book ->
                        book.item.copy.boxSetId.let { id -> id != null && byId.containsKey(id) }
                    })
                    SLIP_HEAD else 0.dp
            val rowHeight = bookcaseRowHeight + heightExtra
            // An empty shelf gets a dashed placeholder 96dp tall, which still lies inside the
            // plank and so still takes drops.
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
                // All rows have the same height, and items align to the bottom so shorter spines
                // stand on the plank. edgeFade hints that the row can scroll further.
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
                    // Items are keyed by each group's key, so row positions follow groups across
                    // updates.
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
                // Gets the book count of each group, so it can turn visible item indices into book
                // numbers.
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

/**
 * Reports the shelf's id, where null stands for the unfiled row.
 */
private fun openShelf(onSelect: (String?) -> Unit, shelf: BookcaseShelf) {
    onSelect(shelf.id)
}

/** One entry of a shelf row: a lone book's spine, or a slipcase holding every spine of its box set. */
@Composable
private fun spineItemContent(
    group: SpineGroup,
    byId: Map<String, BoxSet>,
    drag: Drag?,
    onSpine: (String, Rect?) -> Unit,
    filter: String?,
    digital: Map<String, BookFormat>,
    onOpenBook: (String) -> Unit,
    selectedBoxSetId: String?,
) {
    // groups() never merges books that have no box, so single() holds.
    if (group.boxId == null) {
        // A group without a box holds exactly one book.
        val book = group.books.single()
        spine(drag, onSpine, filter, digital, onOpenBook, selectedBoxSetId, book, book.item.copy.id, book.item.copy.format == BookFormat.HARDCOVER)
    } else {
        // All spines in a slipcase use the box id as their height key and become hardcover if any
        // one book is, so they share one height.
        val hardcover = group.books.any { it.item.copy.format == BookFormat.HARDCOVER }
        Slipcase(byId[group.boxId]?.title ?: "Box set", Modifier.testTag("slipcase:${group.boxId}")) {
            for (book in group.books) spine(drag, onSpine, filter, digital, onOpenBook, selectedBoxSetId, book, group.boxId, hardcover)
        }
    }
}

/** One book spine on a shelf: reports its bounds, opens the book on tap and dims while dragged. */
@Composable
internal fun spine(
    drag: Drag?,
    onSpine: (String, Rect) -> Unit,
    title: String?,
    formats: Map<String, BookFormat>,
    onOpenBook: (String) -> Unit,
    selectedId: String?,
    item: BrowseItem,
    heightKey: String,
    hardcover: Boolean,
) {
    // Spines in the dragged spine's slot are dimmed to 35% instead of hidden.
    val id = item.item.copy.id
    val dragged = drag?.book?.item?.copy?.id == id
    // On leaving composition the spine reports Rect.Zero, which BookcaseScreenSection's callback
    // treats as removing its bounds.
    DisposableEffect(id) {
        onDispose { onSpine(id, Rect.Zero) }
    }
    // Arguments are positional: title fills BookcaseSpine's readingKey, which decides the read
    // tick, and the format is looked up by work id.
    BookcaseSpine(
        item,
        title,
        formats[item.item.work.id],
        bookcaseSpineHeight(heightKey, hardcover),
        Modifier
            .onGloballyPositioned { onSpine(id, it.boundsInRoot()) }
            .clickable { onOpenBook(id) }
            .then(if (dragged) Modifier.alpha(0.35f) else Modifier),
        outlined = selectedId == id,
    )
}

/**
 * Draws the content first, then a 28dp gradient into dusk at each end that can still scroll. The
 * scroll flags are read during drawing, so the fades redraw when they change.
 */
private fun Modifier.edgeFade(state: LazyListState): Modifier = drawWithContent {
    drawContent()
    val fade = 28.dp.toPx()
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
    // The track is hidden when the whole row fits.
    if (!state.canScrollForward && !state.canScrollBackward) return
    val visible = state.layoutInfo.visibleItemsInfo
    if (visible.isEmpty()) return

    // Item indices become book numbers by summing the group sizes. For example, group counts [1,
    // 3, 1, 2] with items 1 to 2 visible give from = 2 and to = 5, shown as "2–5 of 7".
    val from = shelfCounts.take(visible.first().index).sum() + 1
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
                    // The fill starts at (from − 1) / total of the width and spans the visible
                    // share. For the example above it starts at 1/7 and is 4/7 wide.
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
        // "Go to…" calls onTapPosition, which BookcaseScreenSection fills with shelf selection.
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
    // The child is measured with the maximum width and height swapped, so a line of text can run
    // along the spine's height.
    val wasWidth = constraints.maxWidth
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = 0,
            maxWidth = wasHeight,
            minHeight = 0,
            maxHeight = wasWidth,
        ),
    )
    // The layout reports the child's size swapped and places it so that both share one centre, and
    // the rotation about that centre then fits it into the box. For example, text measured at
    // 120×14 gets a 14×120 layout and is placed at (−53, 53), so both centres sit at (7, 60).
    layout(placeable.height, placeable.width) {
        placeable.place(
            x = -(placeable.width - placeable.height) / 2,
            y = (placeable.width - placeable.height) / 2,
        )
    }
}.rotate(-90f)

/**
 * A whole number prints without its ".0", so 3.0 gives "3" and 2.5 gives "2.5".
 */
internal fun number(n: Double): String =
    if (n % 1.0 == 0.0) n.toInt().toString() else n.toString()

@Composable
fun BookcaseSpine(
    item: BrowseItem,
    readingKey: String?,
    format: BookFormat?,
    height: Dp,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    outlined: Boolean = false,
) {
    val work = item.item.work
    // The primary series, if any, gives the spine's colour, its number and part of its
    // description.
    val place = item.item.primarySeries
    // The width comes from the page count and is then scaled. For example, 480 pages give 30dp, or
    // 24dp at OPEN_SCALE.
    val width = (bookcaseSpineWidth(work.pageCount) * scale).dp
    // The tick shows only when a reader id is given and that reader's status for the book is READ.
    val isRead = readingKey != null && item.reading[readingKey]?.status == ReadingStatus.READ

    // An outlined spine wraps a plain copy of itself in a bordered box padded on three sides. The
    // caller's modifier goes on the outer box, so the reported bounds and the tap area include the
    // border.
    if (outlined) {
        Box(
            modifier
                .testTag("outlined:${item.item.copy.id}")
                .border(2.dp, Night.candle, RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                .padding(start = 3.dp, top = 3.dp, end = 3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BookcaseSpine(item, readingKey, format, height, Modifier, scale = scale)
        }
        return
    }

    // Books of one series share a colour, and a book outside any series gets the colour of its
    // work id.
    val background = modifier
        .width(width)
        .height(height)
        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
        .background(bookcaseFill(place?.series?.id ?: work.id))
        .let { if (isRead) it.drawBehind { drawCheck(this, Night.ink) } else it }
        .let {
            if (format != null) {
                // The format strip is drawn after the content, so it lies over the top 5dp of the
                // spine.
                it.drawWithContent {
                    drawContent()
                    drawRect(
                        format.tint,
                        size = Size(size.width, 5.dp.toPx()),
                    )
                }
            } else {
                it
            }
        }
        .semantics {
            // The description joins the title, the series with its number when there is one, and
            // "read", for example "Title, Series #2, read".
            contentDescription = listOfNotNull(
                work.title,
                place?.let { "${it.series.name}${it.entry.position?.let { p -> " #${number(p)}" } ?: ""}" },
                if (isRead) "read" else null,
            ).joinToString(", ")
        }
        .testTag("spine:${item.item.copy.id}")

    Box(background, contentAlignment = Alignment.TopStart) {
        // On tiny spines we draw only the coloured block.
        if (scale >= 0.8f) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp, bottom = if (isRead) width * 0.6f else 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val position = place?.entry?.position
                if (position != null) {
                    Text(
                        number(position),
                        color = Night.ink,
                        style = Type.micro.copy(fontSize = 11.sp),
                        maxLines = 1,
                    )
                }
                // The title takes the height left after the number and is turned along the spine
                // by vertical(). Spines under 22dp wide get 10sp text.
                Box(Modifier.weight(1f).padding(top = 4.dp), contentAlignment = Alignment.Center) {
                    Text(
                        work.title,
                        Modifier
                            .vertical()
                            .testTag("title:${item.item.copy.id}"),
                        color = Night.ink,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = if (width < 22.dp) 10.sp else 11.sp,
                            fontFamily = fraunces,
                            lineHeight = 12.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Width of a group of spines at the given scale. A boxed group also gets room for the box
 * around it plus a small gap between each pair of its books.
 */
private fun groupWidth(group: SpineGroup, scale: Float): Dp {
    // Sums the scaled spine widths. A boxed group also adds 12dp for the slipcase and 4dp between
    // each pair of books. For example, spines of 20, 25 and 30dp in a box make 75 + 12 + 8 = 95dp.
    var total = 0.dp
    for (item in group.books) {
        total += (bookcaseSpineWidth(item.item.work.pageCount) * scale).dp
    }
    return total + if (group.boxId != null) 12.dp + 4.dp * (group.books.size - 1) else 0.dp
}

/**
 * Greedily fills planks left to right: an item goes onto the last plank if it still fits
 * (with [gap] before it), otherwise it starts a new plank.
 */
fun <T> wrapOntoPlanks(
    items: List<T>,
    width: (T) -> Dp,
    gap: Dp,
    available: Dp,
): List<List<T>> {
    // Fills planks in order and never moves an item back. For example, with 100dp available, a 3dp
    // gap and widths 40, 50 and 20: 40 + 3 + 50 = 93 fits, but 93 + 3 + 20 = 116 does not, so 20
    // starts a new plank. An item wider than the plank still gets a plank of its own, and empty
    // input gives no planks.
    val planks = mutableListOf<MutableList<T>>()
    var used = 0.dp
    for (item in items) {
        val itemWidth = width(item)
        val last = planks.lastOrNull()
        if (last != null && used + gap + itemWidth <= available) {
            last.add(item)
            used += itemWidth + gap
            continue
        }
        planks.add(mutableListOf(item))
        used = itemWidth
    }
    return planks
}

@Composable
fun OpenShelfScreen(
    app: SpineboundApp,
    shelfId: String?,
    onBack: () -> Unit,
    onOpenBook: (String) -> Unit,
) {
    val library = app.library
    val browse by library.browse.collectAsState(null)
    val shelves by library.shelves.collectAsState(null)
    val member by library.localMember.collectAsState(null)
    // Builds the whole bookcase and picks the row with this id, so a null shelfId opens the
    // unfiled row. An unknown id gives null, and then only the generic title is shown.
    val shelf = remember(browse, shelves) {
        if (browse != null && shelves != null) {
            bookcaseShelves(browse!!, shelves!!).firstOrNull { it.id == shelfId }
        } else {
            null
        }
    }
    // Work id to format, for the digital copies only.
    val digital = remember(browse) {
        (browse ?: emptyList())
            .filter { it.item.copy.format.isDigital }
            .associate { it.item.work.id to it.item.copy.format }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Text(
                shelf?.name ?: "Shelf",
                Modifier.weight(1f),
                color = Night.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineMedium,
            )
            if (shelf != null) {
                Text(
                    shelf.books.size.toString(),
                    color = Night.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (shelf != null) {
            // The member id, or an empty string when there is none, fills the private overload's
            // selectedId, which its spines use as their reading key.
            OpenShelfPlanks(shelf, LocalBoxSets.current.byId, member?.id.orEmpty(), digital, onOpenBook)
        }
    }
}

/**
 * Lays a shelf's books out as plain 168dp blocks, wrapped onto rows by page width with a 4dp gap.
 * Digital works are muted and the rest are drawn in text colour.
 */
@Composable
fun OpenShelfPlanks(
    section: BookcaseShelf,
    memberId: String?,
    digital: Map<String, BookFormat>,
    onOpenBook: (String) -> Unit,
) {
    val boxes = LocalBoxSets.current.byId
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The plank layout is recomputed on every composition, from the full width of the box.
        val planks = wrapOntoPlanks(
            items = section.books,
            width = { bookcaseSpineWidth(it.item.work.pageCount).dp },
            gap = 4.dp,
            available = maxWidth,
        )
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            items(planks) { plank ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (book in plank) {
                        val work = book.item.work
                        Box(
                            Modifier
                                .width(bookcaseSpineWidth(work.pageCount).dp)
                                .height(168.dp)
                                .background(if (work.id in digital) Night.muted else Night.text)
                                .clickable { onOpenBook(book.item.copy.id) },
                        )
                    }
                }
            }
        }
    }
}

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
    // The list state is scrolled by the series chips.
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()

    BoxWithConstraints {
        // The plank width leaves out the list's 20dp content padding on each side and the row's
        // 12dp padding on each side.
        val plankWidth = maxWidth - 40.dp - 24.dp
        // Wraps whole spine groups, so a box set is never split across planks. The widths are
        // measured at OPEN_SCALE, the same scale the spines are drawn at.
        val planks = remember(shelf.books, boxSets, plankWidth) {
            wrapOntoPlanks(groups(shelf.books, boxSets.keys), { groupWidth(it, OPEN_SCALE) }, SPINE_GAP, plankWidth)
        }
        // The distinct series on this shelf, in the order their first books appear.
        val shelfSeries = remember(shelf.books) {
            shelf.books.mapNotNull { it.item.primarySeries?.series }.distinctBy { it.id }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("open"),
            state = state,
            contentPadding = PaddingValues(start = 20.dp, top = Gap.item, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Gap.group),
        ) {
            // The chips show only when the shelf holds more than one series.
            if (shelfSeries.size > 1) {
                item(key = "chips") {
                    ChipFlowRow(Modifier.testTag("chips")) {
                        for (series in shelfSeries) {
                            SpineChip(series.name, false, {
                                // The chips take the first list item, so planks start at index 1.
                                val plank = planks.indexOfFirst { p ->
                                    p.any { g -> g.books.any { it.item.primarySeries?.series?.id == series.id } }
                                }
                                // Scrolls to the first plank with a book of that series, one item
                                // further along because the chips take item 0.
                                if (plank >= 0) scope.launch { state.animateScrollToItem(plank + 1) }
                            })
                        }
                    }
                }
            }
            // Planks are keyed by index, so after a rewrap the keys follow positions, not content.
            items(planks.size, key = { "plank:$it" }) { index ->
                val plank = planks[index]
                // A plank holding a slipcase gets extra height for its head.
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
                    // The row height is the bookcase row height at OPEN_SCALE, with spines
                    // bottom-aligned onto the lip below.
                    Row(
                        Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .height(bookcaseRowHeight * OPEN_SCALE + if (hasBox) SLIP_HEAD else 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(SPINE_GAP),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        for (group in plank) {
                            if (group.boxId == null) {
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
                                val hardcover = group.books.any { it.item.copy.format == BookFormat.HARDCOVER }
                                // As in the bookcase rows, the spines in a slipcase share the box
                                // id as their height key and share one hardcover flag.
                                Slipcase(boxSets[group.boxId]?.title ?: "Box set") {
                                    for (book in group.books) {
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

private fun scrollToSeries(
  shelves: List<List<SpineGroup>>,
  scope: CoroutineScope,
  series: Series,
  state: LazyListState,
) {
  // Scroll to the first shelf holding a book of this series.
  val shelfIndex = shelves.indexOfFirst { shelf ->
    shelf.any { group ->
      group.books.any { member -> member.item.primarySeries?.series?.id == series.id }
    }
  }
  // Animates to the index of the first plank that holds a book of the series, with no extra offset
  // added.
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
  // Arguments are positional: key fills readingKey. Both the height and the scale are OPEN_SCALE,
  // so width and height shrink together.
  val format = formats[item.item.work.id]
  BookcaseSpine(
    item,
    key,
    format,
    bookcaseSpineHeight(spineKey, hardcover) * OPEN_SCALE,
    Modifier.clickable { onOpen(item.item.copy.id) },
    OPEN_SCALE,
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
  // If the copy is not in the list, nothing is drawn.
  val located = shelf.indexOfFirst { it.item.copy.id == copyId }
  if (located < 0) return
  // Shows up to three copies on each side, clipped at the ends. For example, index 1 of 10 shows
  // copies 0 to 4, and index 8 of 10 shows copies 5 to 9.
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
    // The row is half the bookcase row height plus 6dp, and spines are bottom-aligned onto the
    // lip.
    Row(
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      modifier = Modifier
        .padding(horizontal = 10.dp)
        .height(bookcaseRowHeight * 0.5f + 6.dp),
      verticalAlignment = Alignment.Bottom,
    ) {
      for (book in shown) {
        // Arguments are positional: categoryKey fills readingKey. At half height and 0.5 scale the
        // spines are plain blocks with no format strip.
        BookcaseSpine(
          book,
          categoryKey,
          null,
          bookcaseSpineHeight(book.item.copy.id, book.item.copy.format == BookFormat.HARDCOVER) * 0.5f,
          scale = 0.5f,
          outlined = book.item.copy.id == copyId,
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
