/*
 * Shows one copy of a book and routes every action on it. BookScreen collects the copy from
 * `library.item` and, once it has loaded, the work's readings plus the library's members, browse
 * list, shelves and collections. It keeps two pieces of state: `sheet`, which dialog is open, and
 * `readerId`, whose reading the chips act for. The menu and buttons only set `sheet` or call a
 * navigation callback. BookDialogs then draws the one dialog that matches `sheet`, launches its
 * write on a composition scope, and closes by setting `sheet` back to null.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.DeleteImpact
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingEvent
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.copiesOfWork
import nl.zalvoto.spinebound.shared.currentReading
import nl.zalvoto.spinebound.shared.detectBoxSet
import nl.zalvoto.spinebound.shared.effectiveCover
import nl.zalvoto.spinebound.shared.genreList
import nl.zalvoto.spinebound.shared.loanHistory
import nl.zalvoto.spinebound.shared.openLoan
import nl.zalvoto.spinebound.shared.primarySeries
import nl.zalvoto.spinebound.shared.readHistory
import nl.zalvoto.spinebound.shared.toJson

/** SVG path strings for the three dots that open the book's menu. */
private val moreIcon = listOf("M12 5h.01", "M12 12h.01", "M12 19h.01")

/** Which of the book screen's dialogs and sheets is open; only one at a time. */
private enum class BookSheet { WORK_COVER, COPY_COVER, SERIES, MERGE, FORMAT, SHELF, BOX, REMOVE, DELETE, CLEAR, RATE }

/**
 * One copy of a book: the work's cover, title and series, who reads it (status, rating and past
 * reads, for yourself or another reader), this copy's format, owners, shelf and loan, the notes,
 * labels and synopsis, other copies and more by the author. The menu holds the actions on the
 * book and the copy.
 */
@Composable
fun BookScreen(
    app: SpineboundApp,
    copyId: String,
    me: Member,
    onBack: () -> Unit,
    onSeries: (String) -> Unit,
    onLend: (String) -> Unit,
    onLabels: (String) -> Unit,
    onEdit: (String) -> Unit,
    onBook: (String) -> Unit,
    onWork: (String) -> Unit,
    onBoxSet: (String, String) -> Unit,
    onCollection: (String) -> Unit,
    onShelf: (String) -> Unit,
    onSwitch: (String) -> Unit,
) {
    val library = app.library
    // Keyed on the copy so another copy opened in place gets its own flow.
    val item by remember(copyId) { library.item(copyId) }.collectAsState(initial = null)
    // Nothing is drawn until the copy has loaded, or once it has been deleted.
    val book = item ?: return
    val work = book.work
    // Readings are fetched by work id, so every copy of the same work shows the same reading
    // history. The flow is rebuilt only when the work changes.
    val readings by remember(work.id) { library.readings(work.id) }.collectAsState(initial = emptyList())
    val members by library.members.collectAsState(initial = emptyList())
    val browse by library.browse.collectAsState(initial = emptyList())
    val shelves by library.shelves.collectAsState(initial = emptyList())
    val collections by library.collections.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    // Saved across activity recreation, so an open dialog comes back after a rotation. Null means
    // no dialog is open.
    var sheet by rememberSaveable { mutableStateOf<BookSheet?>(null) }
    // Whose reading the status chips show; this phone's reader until another is picked.
    var readerId by rememberSaveable(work.id) { mutableStateOf(me.id) }
    // Held with plain remember, so a read being edited is dropped when the activity is recreated.
    var editingRead by remember { mutableStateOf<ReadingEvent?>(null) }
    // Falls back to `me` when the picked id is not among the members. That happens before the
    // members have loaded, since the initial list is empty, or after that member is gone.
    val reader = members.find { it.id == readerId } ?: me
    // Only the chosen reader's readings feed the current status, the stars and the history below.
    val theirs = readings.filter { it.memberId == reader.id }
    val current = currentReading(theirs)
    val copy = book.copy
    // Gates the shelf entries, the lend entry and the shelf detail, all of which apply to paper
    // copies only.
    val physical = !copy.format.isDigital
    val loan = book.openLoan
    // Remembered on the title and the description, so box-set detection reruns only when one of
    // them changes.
    val boxInfo = remember(work.title, work.description) { detectBoxSet(work.title, text = work.description) }
    val boxesOn = boxSetsEnabled(app)

    // Called before the layout; it draws nothing while `sheet` is null.
    BookDialogs(app, book, sheet, { sheet = it }, reader, current, onBack)
    // The read dialog shows while `editingRead` is set, and dismissing it clears `editingRead`.
    editingRead?.let { read ->
        // A read without an id in the history is a new one: it has no delete.
        ReadDialog(
            initial = read,
            onSave = { scope.launch { saveRead(library, it) } },
            onDelete = if (read in theirs) ({ scope.launch { deleteRead(library, read) } }) else null,
            onDismiss = { editingRead = null },
        )
    }

    // ArchBackdrop is the Box's first child, so it is drawn beneath the scrolling column.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ArchBackdrop()
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shift the back button 8 dp left into the 20 dp side padding.
                Box(Modifier.offset(x = (-8).dp).weight(1f)) { BackButton(onBack) }
                Box {
                    // The semantics label gives the icon-only button a name for screen readers.
                    IconButton(onClick = { menu = true }, modifier = Modifier.semantics { contentDescription = "More" }) {
                        StrokeIcon(Night.text, moreIcon)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // MenuEntry calls `hide` before its action, so the menu is closed before a
                        // sheet opens or the screen navigates.
                        val hide = { menu = false }
                        MenuEntry(ComposableSingletonsBookScreenKt.editDetailsLabel, hide) { onEdit(work.id) }
                        MenuEntry(ComposableSingletonsBookScreenKt.findCoverLabel, hide) { sheet = BookSheet.WORK_COVER }
                        MenuEntry(ComposableSingletonsBookScreenKt.copyCoverLabel, hide) { sheet = BookSheet.COPY_COVER }
                        // This entry and the next both open the labels screen for the work.
                        MenuEntry(ComposableSingletonsBookScreenKt.genresTagsCollectionsLabel, hide) { onLabels(work.id) }
                        MenuEntry(ComposableSingletonsBookScreenKt.addToCollectionLabel, hide) { onLabels(work.id) }
                        MenuEntry(ComposableSingletonsBookScreenKt.seriesLabel, hide) { sheet = BookSheet.SERIES }
                        MenuEntry(ComposableSingletonsBookScreenKt.mergeWithLabel, hide) { sheet = BookSheet.MERGE }
                        // The format entry appears only when formatsEnabled(app) is true.
                        if (formatsEnabled(app)) MenuEntry(ComposableSingletonsBookScreenKt.formatLabel, hide) { sheet = BookSheet.FORMAT }
                        MenuEntry(ComposableSingletonsBookScreenKt.addAnotherCopyLabel, hide) {
                            // The new copy is created on this screen's scope; `onSwitch` is handed
                            // over so the screen can move to it.
                            scope.launch { addWorkAndSwitchCopy(library, work, book, onSwitch) }
                        }
                        if (physical) MenuEntry(ComposableSingletonsBookScreenKt.setShelfLabel, hide) { sheet = BookSheet.SHELF }
                        // Only an owned paper copy with no open loan can be lent.
                        if (physical && copy.status == CopyStatus.OWNED && loan == null) {
                            MenuEntry(ComposableSingletonsBookScreenKt.lendLabel, hide) { onLend(copy.id) }
                        }
                        // A box set is offered for splitting only while its copy is not filed in a box.
                        if (boxInfo != null && copy.boxSetId == null) {
                            // The lookup data travels as a JSON string, together with this copy's
                            // id.
                            MenuEntry(ComposableSingletonsBookScreenKt.splitBoxSetLabel, hide) { onBoxSet(boxData(book).toJson(), copy.id) }
                        }
                        // This entry requires `boxSetId` to be null and the next one requires it
                        // to be set, so at most one of the two is shown.
                        if (boxesOn && copy.boxSetId == null) MenuEntry(ComposableSingletonsBookScreenKt.addToBoxLabel, hide) { sheet = BookSheet.BOX }
                        if (copy.boxSetId != null) MenuEntry(ComposableSingletonsBookScreenKt.removeFromBoxLabel, hide) {
                            scope.launch { removeCopyFromBox(library, copy.id) }
                        }
                        MenuEntry(ComposableSingletonsBookScreenKt.removeFromLibraryMenuLabel, hide) { sheet = BookSheet.REMOVE }
                    }
                }
            }
            BookHeader(book, onSeries)
            // The details section appears only while the work is flagged as needing details.
            if (work.needsDetails) CompleteDetails(app, work)

            BookSection("Reading") {
                // Another reader is picked here; the chips below then act for them.
                if (members.size > 1) {
                    ChipFlowRow {
                        members.forEach { m ->
                            SpineChip(m.name, m.id == reader.id, { readerId = m.id }, radio = true,
                                leading = { OwnerDots(listOf(m), dotSize = 10.dp) })
                        }
                    }
                }
                // One radio chip per reading status, selected when it equals the current reading's
                // status. A tap writes through setMyStatus for this phone's reader and through
                // setReaderStatus for anyone else.
                ChipFlowRow {
                    ReadingStatus.entries.forEach { status ->
                        SpineChip(readingLabel(status), current?.status == status, {
                            scope.launch {
                                if (reader.id == me.id) setMyStatus(library, me, work, status)
                                else setReaderStatus(library, reader, work, status)
                            }
                        }, radio = true)
                    }
                }
                // Stars are drawn only when the current reading carries `ratingQuarters`.
                current?.ratingQuarters?.let { Stars(ratingHalf = it) }
                ChipFlowRow {
                    // A finished read can only be read again; an open one can be cleared.
                    if (current != null && current.status != ReadingStatus.READ && current.status != ReadingStatus.DNF) {
                        TextButton(onClick = { sheet = BookSheet.CLEAR }, content = ComposableSingletonsBookScreenKt.noStatusLabel)
                    }
                    if (current?.status == ReadingStatus.READ) {
                        TextButton(onClick = {
                            scope.launch { setReaderStatus(library, reader, work, ReadingStatus.READING) }
                        }, content = ComposableSingletonsBookScreenKt.readAgainLabel)
                    }
                    // Rate is always offered; with no current reading the sheet receives a null
                    // rating.
                    TextButton(onClick = { sheet = BookSheet.RATE }, content = ComposableSingletonsBookScreenKt.rateLabel)
                    // Builds a fresh READ event for the chosen reader. It is not in `theirs`, so
                    // the dialog offers no delete for it.
                    TextButton(onClick = {
                        editingRead = ReadingEvent(memberId = reader.id, workId = work.id, status = ReadingStatus.READ)
                    }, content = ComposableSingletonsBookScreenKt.addPastReadLabel)
                }
                // Each past read opens for editing on a tap. These reads come from `theirs`, so
                // their dialog does offer delete.
                readHistory(theirs).forEach { read -> ReadLine(read) { editingRead = read } }
            }

            BookSection("This copy") {
                BookDetail("Format") {
                    // listOfNotNull drops a null platform, so a copy without one shows only the
                    // format label.
                    Text(listOfNotNull(copy.format.label, copy.platform).joinToString(" · "))
                }
                (copy.isbn13 ?: work.isbn13)?.let { isbn ->
                    BookDetail("ISBN", true) { Text(isbn) }
                }
                (copy.publisher ?: work.publisher)?.let { publisher ->
                    BookDetail("Publisher", true) { Text(publisher) }
                }
                if (physical) {
                    BookDetail("Shelf") {
                        // Shows "No shelf" both when `shelfId` is null and when no loaded shelf
                        // matches it.
                        Text(shelves.find { it.id == copy.shelfId }?.name ?: "No shelf")
                    }
                }
                Text("Belongs to", color = Night.muted, style = MaterialTheme.typography.bodyMedium)
                // Owner ids as a set, both to test each member and to count owners for the
                // last-owner rule.
                val owners = book.owners.map { it.id }.toSet()
                ChipFlowRow {
                    members.forEach { m ->
                        val owns = m.id in owners
                        // The last owner can't be taken off; a copy needs at least one.
                        SpineChip(m.name, owns, {
                            // A failing owner write is swallowed by runCatching; the chips keep
                            // showing whatever the copy flow last emitted.
                            scope.launch { runCatching { setCopyOwners(library, copy.id, owns, owners, m) } }
                        }, enabled = !owns || owners.size > 1, leading = { OwnerDots(listOf(m), dotSize = 10.dp) })
                    }
                }
                // The bookcase link needs a paper copy that has a shelf.
                if (physical && copy.shelfId != null) {
                    TextButton(onClick = { onShelf(copy.id) }, content = ComposableSingletonsBookScreenKt.showOnBookcaseLabel)
                }
                loan?.let {
                    // Returning is handed `onBack` along with the loan, and editing reopens the
                    // lend flow for this copy.
                    LoanCard(it, onReturn = { scope.launch { markReturned(library, copy.id, it, onBack) } }, onEdit = { onLend(copy.id) })
                }
                if (book.loanHistory.isNotEmpty()) LoanHistory(book)
            }

            BookSection("Notes") { NotesLog(library, work.id, me, members) }

            BookSection("Genres, tags & collections") {
                // Genre labels come first, then tag names, all on one line separated by middle
                // dots; the line is hidden when both are empty.
                val names = book.genreList.map { it.label } + book.tags.map { it.name }
                if (names.isNotEmpty()) {
                    Text(names.joinToString(" · "), color = Night.secondary, style = MaterialTheme.typography.bodyMedium)
                }
                ChipFlowRow {
                    // Each collection entry is matched against the loaded collections, and
                    // mapNotNull drops entries with no match, so no chips show before the
                    // collections have loaded.
                    book.collections.mapNotNull { entry -> collections.find { it.id == entry.collectionId } }.forEach { c ->
                        SpineChip(c.name, false, { onCollection(c.id) })
                    }
                }
                TextButton(onClick = { onLabels(work.id) }, content = ComposableSingletonsBookScreenKt.editGenresTagsCollectionsLabel)
            }

            // Blank and missing descriptions both skip the synopsis section.
            work.description?.takeIf { it.isNotBlank() }?.let { text ->
                BookSection("Synopsis") { Synopsis(text) }
            }
            BookSection("Elsewhere") { Elsewhere(work) }
            MoreByAuthor(library, work, onBook)
            // Recomputed only when the browse list, the work or the series changes, and shown only
            // when the result holds more than one copy.
            val copies = remember(browse, work, book.series) { copiesOfWork(browse, work, book.series) }
            if (copies.size > 1) YourCopies(copies, copy.id, onSwitch)

            TextButton(
                onClick = { sheet = BookSheet.REMOVE },
                modifier = Modifier.padding(top = 16.dp),
                content = ComposableSingletonsBookScreenKt.removeFromLibraryLabel,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** One item of the book's menu: closes the menu, then acts. */
@Composable
private fun MenuEntry(text: @Composable () -> Unit, hide: () -> Unit, action: () -> Unit) =
    DropdownMenuItem(text = text, onClick = { hide(); action() })

/** The cover, the series line, the title and the authors, centred. */
@Composable
private fun BookHeader(book: ShelfItem, onSeries: (String) -> Unit) {
    val work = book.work
    val authors = work.authors.joinToString()
    Column(
        Modifier.fillMaxWidth().padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // effectiveCover supplies both the URL and the hash that Cover receives.
        val cover = book.effectiveCover()
        // The cover is drawn 140 by 214 dp and is given the copy's format as well.
        Cover(cover.url, work.title, authors, 140.dp, 214.dp, cover.hash, book.copy.format)
        Spacer(Modifier.height(16.dp))
        // The series line appears only when there is a primary series and seriesLabel returns a
        // label for its name and position.
        book.primarySeries?.let { place ->
            seriesLabel(place.series.name, place.entry.position)?.let { label ->
                TextButton(onClick = { onSeries(place.series.id) }) {
                    Text(
                        label.uppercase(),
                        color = Night.starlight,
                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp),
                    )
                }
            }
        }
        // Lets the title and authors be selected and copied as one block.
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(work.title, style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
                // joinToString on an empty author list gives an empty string, which is what skips
                // this line.
                if (authors.isNotEmpty()) {
                    Text(authors, color = Night.secondary, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                }
            }
        }
        if (work.needsDetails) NeedsDetailsBadge()
    }
}

/** A placeholder's ways to its details: look its ISBN up again, or give the right ISBN. */
@Composable
private fun CompleteDetails(app: SpineboundApp, work: Work) {
    val scope = rememberCoroutineScope()
    // These three states are keyed on the work id, so the note, the busy flag and the typed ISBN
    // reset when another work is shown.
    val note = remember(work.id) { mutableStateOf<String?>(null) }
    val looking = remember(work.id) { mutableStateOf(false) }
    var isbn by remember(work.id) { mutableStateOf("") }
    BookSection("Needs details") {
        note.value?.let { Text(it, color = Night.muted, style = MaterialTheme.typography.bodyMedium) }
        OutlinedTextField(
            value = isbn,
            onValueChange = { isbn = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsBookScreenKt.isbnLabel,
            singleLine = true,
        )
        ActionRow {
            // The button is enabled only while Isbn.parse accepts the typed text, which is what
            // the `!!` in its click relies on.
            PillButton(
                text = "Use this ISBN",
                onClick = {
                    looking.value = true
                    scope.launch { completeWithIsbn(work, Isbn.parse(isbn)!!, app.library, app, note, looking) }
                },
                enabled = !looking.value && Isbn.parse(isbn) != null,
                modifier = Modifier.weight(1f),
            )
            // The busy flag is set before launching, so both buttons disable at once; the lookup
            // receives the flag and the note.
            PillOutlinedButton(
                text = "Look up again",
                onClick = {
                    looking.value = true
                    scope.launch { lookUpPlaceholder(work, app.library, app, note, looking) }
                },
                enabled = !looking.value,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** The open dialog or sheet of the book screen, if any. */
@Composable
private fun BookDialogs(
    app: SpineboundApp,
    book: ShelfItem,
    sheet: BookSheet?,
    show: (BookSheet?) -> Unit,
    reader: Member,
    current: ReadingEvent?,
    onBack: () -> Unit,
) {
    val library = app.library
    val work = book.work
    val copy = book.copy
    val scope = rememberCoroutineScope()
    // Every dialog closes the same way, by setting the open sheet back to null.
    val close = { show(null) }
    when (sheet) {
        null -> Unit
        // Both cover sheets share one dialog, and `forCopy` picks which cover is searched for and
        // written.
        BookSheet.WORK_COVER, BookSheet.COPY_COVER -> {
            val forCopy = sheet == BookSheet.COPY_COVER
            // A copy cover uses the copy's ISBN and falls back to the work's; a work cover uses
            // the work's ISBN only. An ISBN that fails to parse becomes null.
            val isbn = (if (forCopy) copy.isbn13 ?: work.isbn13 else work.isbn13)?.let { Isbn.parse(it) }
            // The query carries the first author only and the cover URL currently set on the copy
            // or on the work.
            FindCoverDialog(
                app = app,
                query = CoverQuery(work.title, work.authors.firstOrNull(), isbn, if (forCopy) copy.coverUrl else work.coverUrl),
                onPicked = { hash ->
                    close()
                    scope.launch {
                        // The dialog is closed before the write is launched, so a slow write
                        // leaves no sheet open.
                        if (forCopy) setCopyCover(library, copy.id, hash, app) else setWorkCover(library, work, hash, app)
                    }
                },
                onUploadPhoto = null,
                onDismiss = close,
            )
        }
        BookSheet.SERIES -> SeriesSheet(library, work.id, book.series, close)
        BookSheet.MERGE -> MergeWorkDialog(app, work, close)
        // A null platform is passed on as an empty string.
        BookSheet.FORMAT -> FormatDialog(copy, { format, platform ->
            scope.launch { editCopy(library, copy.id, format, platform.orEmpty()) }
        }, close)
        // Shelves are set per copy, so the move is given a set holding only this copy's id.
        BookSheet.SHELF -> ShelfPickerSheet(
            library = library,
            title = "Set a shelf",
            note = "A shelf belongs to this copy, not to the book.",
            initialShelfId = copy.shelfId,
            actionLabel = null,
            onPick = { shelfId ->
                close()
                scope.launch { library.moveToShelf(setOf(copy.id), shelfId) }
            },
            onDismiss = close,
        )
        // Box sets are collected only while this sheet is open.
        BookSheet.BOX -> {
            val boxes by library.boxSets.collectAsState(initial = emptyList())
            // There is no confirm button: tapping a box closes the dialog and adds the copy to it.
            AlertDialog(
                onDismissRequest = close,
                confirmButton = {},
                dismissButton = { TextButton(onClick = close, content = ComposableSingletonsBookScreenKt.cancelLabel) },
                title = { Text("Add to box") },
                text = {
                    Column {
                        if (boxes.isEmpty()) Text("There are no box sets yet.", color = Night.muted)
                        boxes.forEach { box ->
                            TextButton(onClick = {
                                close()
                                scope.launch { addCopyToBox(library, box.id, copy.id) }
                            }) { Text(box.title) }
                        }
                    }
                },
                containerColor = Night.dusk,
            )
        }
        BookSheet.REMOVE -> RemoveBookDialog(
            title = work.title,
            onArchive = { reason, note ->
                close()
                scope.launch {
                    // The screen goes back only after the archive call returns; if it throws, the
                    // screen stays.
                    archiveCopy(library, copy.id, reason, note)
                    onBack()
                }
            },
            // Deleting for good asks once more, with what goes along.
            onDelete = { show(BookSheet.DELETE) },
            onDismiss = close,
        )
        BookSheet.DELETE -> {
            var impact by remember { mutableStateOf<DeleteImpact?>(null) }
            // `impact` stays null until deleteImpact returns, and the dialog is shown with null
            // meanwhile.
            LaunchedEffect(copy.id) { impact = library.deleteImpact(copy.id) }
            DeleteForeverDialog(
                title = work.title,
                impact = impact,
                onConfirm = {
                    close()
                    scope.launch {
                        // As with archiving, going back waits for the delete to finish.
                        deleteCopyForever(library, copy.id, app)
                        onBack()
                    }
                },
                onDismiss = close,
            )
        }
        // Clearing asks for confirmation and then clears the chosen reader's status, not
        // necessarily this phone's reader.
        BookSheet.CLEAR -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    close()
                    scope.launch { clearReaderStatus(library, reader, work) }
                }, content = ComposableSingletonsBookScreenKt.confirmClearStatusLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsBookScreenKt.cancelLabel) },
            title = ComposableSingletonsBookScreenKt.clearStatusTitle,
            text = ComposableSingletonsBookScreenKt.clearStatusMessage,
            containerColor = Night.dusk,
        )
        // Every rating change launches its own write, and the sheet stays open until it is
        // dismissed.
        BookSheet.RATE -> RateSheet(
            bookTitle = work.title,
            reader = reader,
            readerRating = current?.ratingQuarters,
            onChange = { scope.launch { setRating(library, reader, work, it) } },
            onDismiss = close,
        )
    }
}

/** The book as lookup data, for splitting it as a box set. */
private fun boxData(book: ShelfItem): BookData {
    // Builds lookup data from the work, marked as MANUAL, with the copy's ISBN falling back to the
    // work's.
    val work = book.work
    // `boxSet` is detected from the same title and description as the screen's `boxInfo`.
    return BookData(
        title = work.title,
        authors = work.authors,
        isbn = (book.copy.isbn13 ?: work.isbn13)?.let { Isbn.parse(it) },
        coverUrl = work.coverUrl,
        openLibraryId = work.openLibraryId,
        googleBooksId = work.googleBooksId,
        source = LookupSource.MANUAL,
        coverHash = work.coverHash,
        boxSet = detectBoxSet(work.title, text = work.description),
    )
}
