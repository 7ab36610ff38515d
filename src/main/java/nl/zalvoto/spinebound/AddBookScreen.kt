/*
 * Runs the add-a-book flow as a small state machine held in one saveable AddState. The user types
 * or scans an identifier, and submit checks the shelf, the wishlist and the online lookup before
 * picking the next state. The screen then swaps between the entry field, the progress row, the
 * confirm panel, the manual form, the link panel, the wish notices and the duplicate notice. Each
 * panel reports back through callbacks that either assign a new AddState or pass a copy id to
 * onOpen. Saving, borrowing, wishing and linking run in suspend helpers on a composition-scoped
 * coroutine, and a busy flag disables the buttons while one runs. The lookup notes, source labels
 * and the two pill button styles are defined at the end.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.WishResult
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.bookDataFromJson
import nl.zalvoto.spinebound.shared.toJson

/** Keeps the current [AddState] across state restoration as a list of strings. */
private val addStateSaver = Saver<AddState, List<String?>>(
    save = {
        when (it) {
            is AddState.Entry -> listOf("entry", it.message)
            is AddState.Looking -> listOf("entry", null)
            is AddState.Confirm -> listOf("confirm", it.book.toJson(), it.note)
            is AddState.Manual -> listOf("manual", it.book.toJson(), it.note)
            is AddState.Link -> listOf("confirm", it.online.toJson(), it.note)
            is AddState.Duplicate -> listOf("duplicate", it.copyId, it.isbn.isbn13)
            is AddState.WishedBefore -> listOf("wishedBefore", it.wishId)
            // Wished has no fields, so only its tag is stored. The mapping is lossy: Looking is
            // saved as an Entry with no message, and Link is saved as a Confirm of its online
            // book. After recreation, the screen therefore never resumes a lookup in flight or the
            // link panel. On restore, a Duplicate whose stored ISBN no longer parses falls back to
            // an empty Entry. Any other tag, including "entry", becomes an Entry with the saved
            // message if there is one.
            AddState.Wished -> listOf("wished")
        }
    },
    restore = {
        when (it[0]) {
            "confirm" -> AddState.Confirm(bookDataFromJson(it[1]!!), it[2])
            "manual" -> AddState.Manual(bookDataFromJson(it[1]!!), it[2])
            "duplicate" -> Isbn.parse(it[2]!!)?.let<Isbn, AddState> { isbn ->
                AddState.Duplicate(it[1]!!, isbn)
            } ?: AddState.Entry()
            "wishedBefore" -> AddState.WishedBefore(it[1]!!)
            "wished" -> AddState.Wished
            else -> AddState.Entry(it.getOrNull(1))
        }
    }
)

/**
 * Hosts the whole add flow for one entry point. With manual set, it starts on an empty manual form
 * instead of the ISBN field. With borrowed set, the heading changes, and the confirm and manual
 * panels collect loan details instead of offering shelf and wishlist adds. A copy that is added,
 * bought or linked is opened through onOpen with its id.
 */
@Composable
fun AddBookScreen(
    app: SpineboundApp,
    initialIsbn: String?,
    initialMessage: String?,
    borrowed: Boolean,
    manual: Boolean,
    onScan: () -> Unit,
    onOpen: (String) -> Unit,
    onWishlist: () -> Unit,
    onClose: () -> Unit,
    onBoxSet: (BookData, Set<String>) -> Unit,
) {
    // The initial value is used only on first composition. Later recompositions with a different
    // manual flag or initialMessage keep whatever state is current or was restored.
    val state = rememberSaveable(
        stateSaver = addStateSaver,
    ) {
        mutableStateOf<AddState>(
            if (manual) AddState.Manual(BookData("", emptyList(), null, source = LookupSource.MANUAL))
            else AddState.Entry(initialMessage),
        )
    }
    // This scope lives as long as this screen's composition, so a lookup launched by submit is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Saved so that a recreation, which restarts the LaunchedEffect below, finds the flag already
    // set.
    var lookedUp by rememberSaveable { mutableStateOf(false) }

    // Looks the initial ISBN up only once, also after the screen is recreated.
    LaunchedEffect(initialIsbn) {
        if (!lookedUp) {
            lookedUp = true
            // A null initialIsbn still marks the lookup as done, so a later non-null key on the
            // same saved screen is ignored.
            if (initialIsbn != null) submit(scope, state, app, initialIsbn)
        }
    }

    // The whole screen scrolls as one column, so the long confirm and manual forms stay reachable
    // on short displays.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (borrowed) "Add a borrowed book" else "Add a book",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { Text("Close") }
        }

        // Each branch renders one AddState, and transitions happen only by assigning state.value.
        // An AddResult.Duplicate or WishResult.OnShelf leads to the duplicate notice,
        // AlreadyWished leads to the wished-before notice, and Wished leads to the wishlist panel.
        // Added goes straight to the new copy through onOpen.
        when (val s = state.value) {
            is AddState.Entry -> IsbnEntry(
                errorMessage = s.message,
                onLook = { submit(scope, state, app, it) },
                scanBarcode = onScan,
                onAddManually = {
                    state.value = AddState.Manual(BookData("", emptyList(), null, source = LookupSource.MANUAL))
                },
            )

            is AddState.Looking -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.height(24.dp), strokeWidth = 2.dp)
                // Shows the parsed ISBN-13 rather than the raw text the user typed.
                Text("Looking up ${s.isbn.isbn13}…", color = Night.muted)
            }

            is AddState.Confirm -> ConfirmBook(
                app = app,
                confirm = s,
                borrowing = borrowed,
                onBoxSet = onBoxSet,
                onAddResult = { result ->
                    when (result) {
                        is AddResult.Added -> onOpen(result.copyId)
                        is AddResult.Duplicate -> state.value = AddState.Duplicate(result.copyId, s.book.isbn!!)
                    }
                },
                onWishResult = { result ->
                    state.value = when (result) {
                        is WishResult.OnShelf -> AddState.Duplicate(result.copyId, s.book.isbn!!)
                        is WishResult.AlreadyWished -> AddState.WishedBefore(result.wishId)
                        is WishResult.Wished -> AddState.Wished
                    }
                },
            )

            is AddState.Manual -> ManualBookForm(
                app = app,
                found = s,
                toLoan = borrowed,
                onAdded = { result, isbn ->
                    when (result) {
                        is AddResult.Added -> onOpen(result.copyId)
                        is AddResult.Duplicate -> state.value = AddState.Duplicate(result.copyId, isbn!!)
                    }
                },
                onWished = { result, isbn ->
                    state.value = when (result) {
                        is WishResult.OnShelf -> AddState.Duplicate(result.copyId, isbn!!)
                        is WishResult.AlreadyWished -> AddState.WishedBefore(result.wishId)
                        is WishResult.Wished -> AddState.Wished
                    }
                },
            )

            is AddState.Link -> LinkBook(
                app = app,
                link = s,
                onLinked = onOpen,
                onAddSeparate = { state.value = AddState.Confirm(s.online, s.note) },
                onDismiss = { state.value = AddState.Entry() },
            )

            is AddState.WishedBefore -> WishedNotice(
                app = app,
                wishId = s.wishId,
                onBought = onOpen,
                onOpenWishlist = onWishlist,
                onDismiss = { state.value = AddState.Entry() },
            )

            // Confirms a successful wish. The state keeps no wish id, so this panel can only open
            // the whole wishlist or restart at the entry field.
            AddState.Wished -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Added to your wishlist", color = Night.starlight, style = MaterialTheme.typography.titleMedium)
                ActionRow {
                    PillButton(
                        "Open wishlist",
                        Modifier.weight(1f),
                        onClick = onWishlist,
                    )
                    // Returning to Entry removes IsbnEntry from composition first, so its saveable
                    // text is dropped and the field starts blank again.
                    PillOutlinedButton(
                        "Add another",
                        Modifier.weight(1f),
                        onClick = { state.value = AddState.Entry() },
                    )
                }
            }

            is AddState.Duplicate -> DuplicateNotice(
                app = app,
                duplicate = s,
                onOpen = { onOpen(s.copyId) },
                onAddAnother = { state.value = AddState.Entry() },
            )
        }
    }
}

// Parses the typed ISBN, checks the shelf and the wish list for it, then looks it up
// and moves the screen to the matching state.
private fun submit(
    scope: CoroutineScope,
    state: MutableState<AddState>,
    app: SpineboundApp,
    raw: String,
) {
    // Parsing comes first, so a string that Isbn.parse rejects never reaches the coroutine. The
    // typed text is quoted back inside the Entry error message.
    val isbn = Isbn.parse(raw)
    if (isbn == null) {
        state.value = AddState.Entry("\"$raw\" isn't a valid ISBN. Check the digits on the back cover.")
        return
    }
    // The library and lookup calls are suspend calls, so they run on the screen's scope. Each
    // assignment to state.value from here recomposes the screen.
    scope.launch {
        val unlinked = app.library.unlinkedOnShelf(isbn.isbn13)
        // An unlinked copy on the shelf skips the duplicate and wish checks.
        if (!unlinked) {
            // A copy already on the shelf ends the flow here, before any online lookup.
            val copyId = app.library.copyOnShelf(isbn.isbn13)
            if (copyId != null) {
                state.value = AddState.Duplicate(copyId, isbn)
                return@launch
            }
            // Reached only when no shelf copy exists. An open wish for this ISBN shows the
            // wished-before notice instead of a lookup.
            val wishId = app.library.wishIdForIsbn(isbn.isbn13)
            if (wishId != null) {
                state.value = AddState.WishedBefore(wishId)
                return@launch
            }
        }
        // Progress is shown only once the local checks have passed and the online lookup starts.
        state.value = AddState.Looking(isbn)
        when (val result = app.lookup.lookup(isbn)) {
            is LookupResult.Found -> {
                // When manualMatch returns a work for the found book, the link panel is offered
                // instead of adding another copy.
                val work = app.library.manualMatch(result.book)
                if (work != null) {
                    state.value = AddState.Link(work, result.book, foundNote(result))
                    return@launch
                }
                // This shelf check also covers the path where an unlinked copy caused the earlier
                // checks to be skipped.
                val copyId = app.library.copyOnShelf(isbn.isbn13)
                if (copyId != null) {
                    state.value = AddState.Duplicate(copyId, isbn)
                    return@launch
                }
                state.value = AddState.Confirm(result.book, foundNote(result))
            }
            is LookupResult.NotFound -> {
                // With nothing found online, an existing copy still wins. Otherwise the manual
                // form opens with the parsed ISBN filled in and a note saying which sources came
                // back empty or failed.
                val copyId = app.library.copyOnShelf(isbn.isbn13)
                state.value = if (copyId != null) {
                    AddState.Duplicate(copyId, isbn)
                } else {
                    AddState.Manual(
                        BookData("", emptyList(), isbn, source = LookupSource.MANUAL),
                        notFoundNote(result),
                    )
                }
            }
        }
    }
}

/**
 * The typed text lives in this panel's own saveable state and is handed to onLook unchanged, so
 * parsing happens only in submit. Look up is enabled once the text is non-blank, while the
 * keyboard's search action calls onLook with whatever text is there.
 */
@Composable
private fun IsbnEntry(
    errorMessage: String?,
    onLook: (String) -> Unit,
    scanBarcode: () -> Unit,
    onAddManually: () -> Unit,
) {
    var isbn by rememberSaveable { mutableStateOf("") }

    // The message comes from AddState.Entry: a parse failure set by submit, a restored message, or
    // initialMessage passed into the screen.
    if (errorMessage != null) {
        Text(
            errorMessage,
            color = Night.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // An ASCII keyboard is used because references may mix letters with digits, as the placeholder
    // example shows.
    OutlinedTextField(
        value = isbn,
        onValueChange = { isbn = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ISBN / BNB number / barcode") },
        placeholder = { Text("ISBN, BNB reference, e.g. 9781408855652 or GBC013300, or scan a barcode") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { onLook(isbn) }),
    )

    // The buttons share the row and wrap rather than truncate on a narrow screen.
    ActionRow {
        PillButton(
            text = "Look up",
            onClick = { onLook(isbn) },
            enabled = isbn.isNotBlank(),
            modifier = Modifier.weight(1f),
        )
        PillOutlinedButton(
            text = "Scan barcode",
            onClick = scanBarcode,
            modifier = Modifier.weight(1f),
        )
    }

    // Manual entry for a book without a usable ISBN.
    Text(
        "No ISBN, or can't find it online?",
        color = Night.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Switches to the manual form with an empty book that carries no ISBN.
    PillOutlinedButton(
        text = "Add manually",
        onClick = onAddManually,
        modifier = Modifier.fillMaxWidth(),
    )
}

// Confirmation step of adding a book: cover, title, series, owners, format and the add buttons.
@Composable
private fun ConfirmBook(
    app: SpineboundApp,
    confirm: AddState.Confirm,
    borrowing: Boolean,
    onBoxSet: (BookData, Set<String>) -> Unit,
    onAddResult: (AddResult) -> Unit,
    onWishResult: (WishResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val members by app.library.members.collectAsState(emptyList())
    val local by app.library.localMember.collectAsState(null as Member?)
    // Title, authors, format and notes are saveable and seeded from the found book only on first
    // composition. Their state holders, not plain values, go to the add helpers, so the helpers
    // read the latest edits when the click runs.
    val titleState = rememberSaveable { mutableStateOf(confirm.book.title) }
    var title by titleState
    val authorsState = rememberSaveable { mutableStateOf(confirm.book.authors.joinToString()) }
    var authors by authorsState
    // Member ids of the chosen owners. The empty start value is filled in by the effect below.
    val owners = rememberSaveable { mutableStateOf(emptySet<String>()) }
    // Keyed on local, so it re-runs when the local member arrives or changes. It fills the set
    // only while the set is empty, so a restored or edited selection is left alone.
    LaunchedEffect(local) {
        if (owners.value.isEmpty()) local?.let { owners.value = setOf(it.id) }
    }
    val formatState = rememberSaveable {
        // For example, a found digital edition, or a book with no format, starts as PAPERBACK,
        // while a found physical format is kept.
        mutableStateOf(confirm.book.format?.takeIf { !it.isDigital } ?: BookFormat.PAPERBACK)
    }
    var format by formatState
    val notesState = rememberSaveable { mutableStateOf("") }
    var notes by notesState
    val formatsEnabled = formatsEnabled(app)
    // This flag uses plain remember, so it is not restored, and a recreated panel always starts
    // with its buttons enabled.
    var busy by remember { mutableStateOf(false) }

    // This is the lookup note from submit, such as a failed Hardcover check, shown in the error
    // colour.
    confirm.note?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Night.error) }

    // A box set is surfaced with an offer to add its volumes as separate books.
    val boxSet = confirm.book.boxSet?.takeUnless { borrowing }
    // boxSet is dropped when borrowing, so a borrowed box set is always added as a single book.
    if (boxSet != null) {
        Panel {
            // volumes may be null, in which case the heading only says the book looks like a box
            // set.
            Text(
                text =
                    boxSet.volumes?.let { "This is a box set with $it books" }
                        ?: "This looks like a box set",
                style = MaterialTheme.typography.titleMedium,
                color = Night.starlight,
            )
            Text(
                "Add them as separate books, each with its own place in the series, reading and rating?",
                style = MaterialTheme.typography.bodyMedium,
                color = Night.text,
            )
            // The edited title and authors carry over, and boxSet is cleared on the book handed to
            // onBoxSet.
            PillButton(
                "Add as separate books",
                onClick = {
                    onBoxSet(
                        confirm.book.copy(
                            title = title,
                            authors = authors.splitAuthors(),
                            boxSet = null,
                        ),
                        owners.value,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // Cover receives the live edited title and authors rather than the fetched ones.
        Cover(confirm.book.coverUrl, title, authors, width = 96.dp, height = 144.dp)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank title, for example after clearing the field, shows a "Not found online"
            // heading instead.
            if (title.isBlank()) {
                Text(
                    "Not found online",
                    style = MaterialTheme.typography.titleLarge,
                    color = Night.muted,
                )
            } else {
                Text(title, style = MaterialTheme.typography.titleLarge)
            }
            if (authors.isNotBlank()) Text(authors, color = Night.muted)
            // Only the first series entry is labelled, and nothing is shown when the book has
            // none.
            confirm.book.series.firstOrNull()?.let { s -> seriesLabel(s.name, s.position) }?.let { Text(it, color = Night.text) }
            Text("ISBN ${confirm.book.isbn?.isbn13}", style = MaterialTheme.typography.bodySmall, color = Night.muted)
            Text(sourceLabel(confirm.book.source), style = MaterialTheme.typography.bodySmall, color = Night.starlight)
        }
    }

    // Confirm or correct what we found.
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Title") })
    OutlinedTextField(authors, { authors = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Authors") })

    Text("Belongs to \u00b7 wanted by", style = MaterialTheme.typography.labelMedium, color = Night.muted)
    ChipFlowRow {
        for (m in members) {
            val selected = m.id in owners.value
            // Tapping toggles membership. The set can become empty, which disables every add
            // button below.
            SpineChip(m.name, selected, onClick = { owners.value = if (selected) owners.value - m.id else owners.value + m.id }) {
                OwnerDots(listOf(m), 10.dp)
            }
        }
    }
    if (owners.value.isEmpty()) {
        Text("Pick at least one owner.", style = MaterialTheme.typography.bodySmall, color = Night.error)
    }

    // The format choice appears only for shelf adds with formats enabled. Borrowing never shows
    // it.
    if (formatsEnabled && !borrowing) FormatFields(format, notes, { format = it }, { notes = it })

    if (borrowing) {
        // The loan draft uses plain remember, so loan details are lost on recreation, unlike the
        // saveable fields above.
        val loan = remember { BorrowDraft() }
        val recents by app.library.recentPeople.collectAsState(emptyList())
        BorrowFields(loan, recents)
        // Borrowing needs the loan draft to be ready, in addition to a title and at least one
        // owner.
        PillButton("Add as borrowed",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty() && loan.ready,
            onClick = {
                scope.launch {
                    // busy is set inside the coroutine and cleared in finally, so a failing or
                    // cancelled save still re-enables the buttons.
                    busy = true
                    try {
                        borrowConfirmedBook(confirm, onAddResult, app, loan, titleState, authorsState, owners)
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())
    } else {
        // Add to shelf and Add to wishlist share one busy flag, so a running add blocks both
        // buttons.
        PillButton("Add to shelf",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty(),
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        // Edited text wins over whatever was fetched.
                        addConfirmedBook(confirm, onAddResult, app, titleState, authorsState, owners, formatState, formatsEnabled, notesState)
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())

        // Wishlist books carry no platform, and their format follows the same rule as the shelf
        // add.
        PillOutlinedButton("Add to wishlist",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty(),
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        wishConfirmedBook(confirm, onWishResult, app, titleState, authorsState, owners, formatState, formatsEnabled)
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Form for a book entered by hand or not found online. The typed fields live in the ManualDraft
 * from rememberManualDraft, while owners, shelf, notes, format and platform are separate saveable
 * states whose holders go to the save helpers. When toLoan is set, only the borrow path is
 * offered, and the function returns before the shelf and wishlist buttons.
 */
@Composable
private fun ManualBookForm(
    app: SpineboundApp,
    found: AddState.Manual,
    toLoan: Boolean,
    onAdded: (AddResult, Isbn?) -> Unit,
    onWished: (WishResult, Isbn?) -> Unit,
) {
    val members by app.library.members.collectAsState(initial = emptyList())
    val local by app.library.localMember.collectAsState(initial = null)
    val shelves by app.library.shelves.collectAsState(initial = emptyList())
    // Seeded from found.book, which carries the parsed ISBN when submit arrives here after an
    // empty lookup.
    val form = rememberManualDraft(found.book)
    val owners = rememberSaveable { mutableStateOf(emptySet<String>()) }
    var selectedIds by owners
    // Add-to-shelf only; the wishlist ignores shelving. Null = no shelf.
    val shelfIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var shelfId by shelfIdState
    val notesState = rememberSaveable { mutableStateOf("") }
    var notes by notesState
    // Null means the user has not picked a format. addFormat below decides what is shown
    // meanwhile.
    val formatState = rememberSaveable { mutableStateOf<BookFormat?>(null) }
    var format by formatState
    val platformState = rememberSaveable { mutableStateOf("") }
    var platform by platformState
    val showFormats = formatsEnabled(app)
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Prefill the current owner once; the user can still toggle them off.
    LaunchedEffect(local) {
        if (selectedIds.isEmpty()) local?.let { selectedIds = setOf(it.id) }
    }
    // Physical format of the found book, paperback when it has none or is digital.
    val addFormat = format ?: found.book.format?.takeUnless { it.isDigital } ?: BookFormat.PAPERBACK

    found.note?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodyMedium) }
    ManualFields(app, form, false)

    Text("Belongs to · wanted by", color = Night.muted, style = MaterialTheme.typography.labelMedium)
    ChipFlowRow {
        members.forEach { member ->
            val selected = member.id in selectedIds
            SpineChip(
                member.name,
                selected,
                onClick = { selectedIds = if (selected) selectedIds - member.id else selectedIds + member.id },
            ) { OwnerDots(listOf(member), dotSize = 10.dp) }
        }
    }
    if (selectedIds.isEmpty()) Text(
        "Pick at least one owner.",
        color = Night.error,
        style = MaterialTheme.typography.bodySmall,
    )

    if (showFormats && !toLoan) FormatFields(
        addFormat,
        platform,
        { format = it },
        { platform = it },
    )
    // Shelf chips appear only when shelves exist and the effective format is physical. Picking a
    // digital format hides them, but shelfId keeps its last value.
    if (shelves.isNotEmpty() && !addFormat.isDigital) {
        Text("Shelf", color = Night.muted, style = MaterialTheme.typography.labelMedium)
        ChipFlowRow {
            // "No shelf" maps to a null shelfId, which is also the initial value.
            SpineChip("No shelf", selected = shelfId == null, onClick = { shelfId = null })
            shelves.forEach { shelf ->
                SpineChip(shelf.name, selected = shelfId == shelf.id, onClick = { shelfId = shelf.id })
            }
        }
    }

    OutlinedTextField(
        notes,
        { notes = it },
        Modifier.fillMaxWidth(),
        label = { Text("Notes") },
        minLines = 2,
    )

    // The shared gate for the add buttons: no save running, a draft that can be saved, and at
    // least one owner.
    val canAdd = !saving && form.canSave && selectedIds.isNotEmpty()
    if (toLoan) {
        // Like the confirm panel, this loan draft uses plain remember and is not restored.
        val borrow = remember { BorrowDraft() }
        val recentPeople by app.library.recentPeople.collectAsState(initial = emptyList())
        BorrowFields(borrow, recent = recentPeople)
        PillButton(
            "Add as borrowed",
            Modifier.fillMaxWidth(),
            enabled = canAdd && borrow.ready,
        ) {
            scope.launch {
                saving = true
                try {
                    // The book is built lazily through typedBook, so authors are canonicalised and
                    // the format override applied only when the save runs. todayUtc() is also
                    // evaluated at click time.
                    manualBookSave(app, form, owners, { typedBook(form, app, formatState) }, borrow, todayUtc(), onAdded)
                } finally {
                    saving = false
                }
            }
        }
        // Stops composing the form here, so a borrowed book gets no Add to shelf or Add to
        // wishlist buttons.
        return
    }

    PillButton(
        "Add to shelf",
        Modifier.fillMaxWidth(),
        enabled = canAdd,
        onClick = {
            scope.launch {
                saving = true
                try {
                    // addFormat is the value from the last composition, captured by this click
                    // lambda along with the state holders.
                    saveManualBook(onAdded, app, form, formatState, owners, shelfIdState, notesState, platformState, addFormat)
                } finally {
                    saving = false
                }
            }
        },
    )
    PillOutlinedButton(
        "Add to wishlist",
        Modifier.fillMaxWidth(),
        enabled = !saving && form.canSave && selectedIds.isNotEmpty(),
        onClick = {
            scope.launch {
                saving = true
                try {
                    // The wish path passes only the typed book and the owners: no shelf, notes or
                    // platform.
                    manualBookWish(app, form, owners, { typedBook(form, app, formatState) }, onWished)
                } finally {
                    saving = false
                }
            }
        },
    )
}

// Panel for linking a book added by hand to an online match: both covers, the note, the
// series line and the keep-photo or online-cover choice.
@Composable
private fun LinkBook(app: SpineboundApp, link: AddState.Link, onLinked: (String) -> Unit, onAddSeparate: () -> Unit, onDismiss: () -> Unit) {
    val work = link.work
    val hasCover = work.coverHash != null
    // Defaults to the online cover only when the hand-added work has no photo. It is saveable, so
    // the choice survives recreation.
    val useOnline = rememberSaveable { mutableStateOf(!hasCover) }
    // Plain remember: busy is not restored after recreation.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    link.note?.let {
        Text(text = it, style = MaterialTheme.typography.bodyMedium, color = Night.error)
    }
    Text(
        text = "This looks like \"${work.title}\" you added by hand",
        style = MaterialTheme.typography.titleMedium,
        color = Night.starlight
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(
                work.coverUrl,
                work.title,
                work.authors.joinToString(),
                width = 96.dp,
                height = 144.dp,
                coverFileName = work.coverHash
            )
            Text(
                text = "Yours",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(
                link.online.coverUrl,
                link.online.title,
                link.online.authors.joinToString(),
                width = 96.dp,
                height = 144.dp
            )
            Text(
                text = sourceLabel(link.online.source).removePrefix("Found via "),
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
    }
    val series = link.online.series.firstOrNull()?.let {
        seriesLabel(it.name, it.position)
    }
    series?.let { Text(text = it, color = Night.text) }
    Text(
        text = "Linking adds the online cover link, series, ISBN and ids. " +
            "Your photo, owners, shelf, notes and reading stay as they are.",
        style = MaterialTheme.typography.bodyMedium,
        color = Night.muted
    )
    // The cover choice is offered only when both a photo and an online cover exist. Otherwise
    // useOnline stays at its default.
    if (hasCover && link.online.coverUrl != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SpineChip(
                "Keep my photo",
                selected = !useOnline.value,
                onClick = { useOnline.value = false })
            SpineChip(
                "Use online cover",
                selected = useOnline.value,
                onClick = { useOnline.value = true })
        }
    }
    // busy is set synchronously in the click handler, before the coroutine starts, so the button
    // is already disabled when the link begins.
    PillButton(
        text = "Link",
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        onClick = {
            busy.value = true
            scope.launch {
                // Links, then opens the work's copy; busy is cleared after that.
                linkBookOnline(app, work, link, onLinked, useOnline)
                // Reached only when linkBookOnline returns normally.
                busy.value = false
            }
        }
    )
    // Adding separately is offered only while the hand-added work has no ISBN 13. That path moves
    // to a Confirm state built from the online book and the same note.
    if (work.isbn13 == null) {
        PillOutlinedButton(
            text = "Add as a separate book",
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            onClick = onAddSeparate
        )
    }
    // Cancel drops back to a blank entry field.
    TextButton(onClick = onDismiss) { Text(text = "Cancel") }
}

/**
 * Returns the current value of the given flag.
 */
private fun LinkBook_lambda1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Stores z in the given flag.
 */
private fun LinkBook_lambda2(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

/**
 * Returns the current value of the given flag, the same as LinkBook_lambda1.
 */
private fun LinkBook_lambda4(state: MutableState<Boolean>): Boolean = state.value

/**
 * Stores z in the given flag, the same as LinkBook_lambda2.
 */
private fun LinkBook_lambda5(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

/**
 * A click handler in helper form: it sets the first flag to true, then launches linkBookOnline
 * with the second flag. The Link button above does the same with busy and useOnline.
 */
private fun LinkBook_lambda11_0(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    app: SpineboundApp,
    work: Work,
    link: AddState.Link,
    function: (String) -> Unit,
    state1: MutableState<Boolean>,
) {
    LinkBook_lambda5(state, true)
    scope.launch { linkBookOnline(app, work, link, function, state1) }
}

/**
 * Notice for an ISBN that matches an open wish. The wish is found by id in the collected wishes
 * list, so its cover and who wanted it appear once the flow emits. Until a matching wish is
 * present, Mark as bought stays disabled.
 */
@Composable
private fun WishedNotice(
    app: SpineboundApp,
    wishId: String,
    onBought: (String) -> Unit,
    onOpenWishlist: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts from an empty list, so wish is null on the first frame.
    val wishes by app.library.wishes.collectAsState(emptyList())
    var buying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // find returns the first wish whose item id matches. It is null until the list arrives, or
    // when no wish with that id is in it.
    val wish = wishes.find { it.item.id == wishId }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("You wished for this", color = Night.starlight, style = MaterialTheme.typography.titleMedium)
        if (wish != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Cover(
                    wish.work.coverUrl,
                    wish.work.title,
                    wish.work.authors.joinToString(),
                    56.dp,
                    84.dp,
                    wish.work.coverHash,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(wish.work.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Wanted by ${wish.wantedBy.joinToString { it.name }}",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        ActionRow {
            PillButton("Mark as bought", Modifier.weight(1f), wish != null && !buying) {
                // The scope is tied to this composable, so leaving the screen cancels the job.
                // onBought runs only after markBought returns, with the new copy's id. If that call
                // throws or is cancelled, onBought is never called.
                buying = true
                scope.launch {
                    try {
                        onBought(app.library.markBought(wishId))
                    } finally {
                        buying = false
                    }
                }
            }
            PillOutlinedButton("Open wishlist", Modifier.weight(1f), onClick = onOpenWishlist)
        }
        // Returns to a blank entry and leaves the wish untouched.
        TextButton(onDismiss) { Text("Not this one") }
    }
}

/**
 * Shown when the scanned book already has a copy in the library: the copy's cover, title,
 * authors and owners, with a choice to open that copy or add another one anyway.
 */
@Composable
private fun DuplicateNotice(
    app: SpineboundApp,
    duplicate: AddState.Duplicate,
    onOpen: () -> Unit,
    onAddAnother: () -> Unit,
) {
    // remember is keyed on copyId, so the item flow is created once per copy rather than on each
    // recomposition. existing stays null until the flow emits, and the details row is skipped
    // meanwhile.
    val existing by remember(duplicate.copyId) { app.library.item(duplicate.copyId) }.collectAsState(null)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Already on your shelf",
            color = Night.starlight,
            style = MaterialTheme.typography.titleMedium,
        )
        existing?.let { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Cover(
                    item.work.coverUrl,
                    item.work.title,
                    item.work.authors.joinToString(),
                    56.dp,
                    84.dp,
                    item.work.coverHash,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.work.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        item.work.authors.joinToString(),
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Belongs to " + item.owners.joinToString { it.name },
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // This sentence needs only the ISBN from the state, so it shows even before the item
        // loads.
        Text(
            "ISBN " + duplicate.isbn.isbn13 + " is already in your library, so no second copy was added.",
            color = Night.muted,
        )
        ActionRow {
            PillButton("Open it", Modifier.weight(1f), onClick = onOpen)
            PillOutlinedButton("Add another", Modifier.weight(1f), onClick = onAddAnother)
        }
    }
}

/**
 * Reads the format override held by a manual form. Null means no override.
 */
internal fun readFormat(state: MutableState<BookFormat?>): BookFormat? = state.value

// Builds the book from the typed fields, with canonical author names and the chosen format if one is set.
internal suspend fun typedBook(
    draft: ManualDraft,
    app: SpineboundApp,
    overrideFormat: MutableState<BookFormat?>,
): BookData {
    // draft.toBook() runs once, and the copy replaces only authors and format. For example, an
    // override of PAPERBACK beats the draft's format, while a null override keeps the draft's
    // format.
    val book = draft.toBook()
    return book.copy(
        authors = app.library.canonicalAuthors(book.authors),
        format = readFormat(overrideFormat) ?: book.format,
    )
}

/** Comma-separated authors as a list, trimmed, blanks dropped: " Ann, ,Bo " gives [Ann, Bo]. */
private fun String.splitAuthors(): List<String> = split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** The line telling where a book's details came from. */
private fun sourceLabel(source: LookupSource): String = when (source) {
    // This when has no else branch, so a new LookupSource entry cannot compile without a label
    // here.
    LookupSource.OPEN_LIBRARY -> "Found via Open Library"
    LookupSource.GOOGLE_BOOKS -> "Found via Google Books"
    LookupSource.HARDCOVER -> "Found via Hardcover"
    LookupSource.MANUAL -> "Fill in manually"
}

/**
 * The note to show with a found book: only a failed Hardcover check is reported,
 * or `null` when there is nothing to say.
 */
private fun foundNote(result: LookupResult.Found): String? =
    unreachableNote(result.failed.filterKeys { it == LookupSource.HARDCOVER }).ifEmpty { null }

/** One sentence per source that could not be reached, joined by spaces. */
private fun unreachableNote(failed: Map<LookupSource, String>): String =
    failed.entries.joinToString(" ") { (source, reason) ->
        // A 429 response means the source is rate limiting us.
        val why = if ("429" in reason) "it hit its request limit" else reason
        // Example: {HARDCOVER: "HTTP 429"} gives "Hardcover couldn't be checked: it hit its
        // request limit." A reason without "429" is quoted as is, so "timeout" ends with ":
        // timeout.". foundNote passes only the Hardcover entry, so a failure of another source is
        // not reported there, and an empty result becomes null.
        source.sourceName() + " couldn't be checked: " + why + "."
    }

/** Text for a lookup that came back empty, including the note on unreachable sources. */
private fun notFoundNote(found: LookupResult.NotFound): String {
    // reason is empty when no source failed, and it is then dropped from the sentence list below.
    val reason = unreachableNote(found.failed)
    // Real sources that answered without error; failed ones are covered by the unreachable note.
    val cleared = LookupSource.entries
        .filter { it != LookupSource.MANUAL && it !in found.failed }
        .joinToString(" or ") { it.sourceName() }
    // Sentences that are absent are removed before joining. For example, when only Hardcover
    // failed with "timeout", the text names the other two sources joined by " or ", then says
    // "Hardcover couldn't be checked: timeout.", then asks for title and author. When every real
    // source failed, cleared is empty and the "Not found on" sentence is left out.
    return listOfNotNull(
        "Not found on $cleared.".takeIf { cleared.isNotEmpty() },
        reason.takeIf { it.isNotEmpty() },
        "Fill in the title and author below.",
    ).joinToString(" ")
}

/**
 * Short names shared by the unreachable and not-found notes. MANUAL reads "You", but notFoundNote
 * filters it out before naming sources.
 */
private fun LookupSource.sourceName(): String = when (this) {
    LookupSource.OPEN_LIBRARY -> "Open Library"
    LookupSource.GOOGLE_BOOKS -> "Google Books"
    LookupSource.HARDCOVER -> "Hardcover"
    LookupSource.MANUAL -> "You"
}

/** Primary action button with a pill shape. */
@Composable
internal fun PillButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Minimum height of 50dp and a single line with an ellipsis, so long labels do not grow the
    // button. The disabled state uses the Night selected and muted colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 50.dp),
        shape = RoundedCornerShape(Radius.button),
        colors = ButtonDefaults.buttonColors(
            disabledContainerColor = Night.selected,
            disabledContentColor = Night.muted,
        ),
    ) { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** Secondary action, same height and shape as [PillButton]. */
@Composable
internal fun PillOutlinedButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color? = null,
    onClick: () -> Unit,
) {
    // An enabled button uses color for both border and text when it is given, and otherwise falls
    // back to Night.outline and Night.text. A disabled button ignores color and uses Night.border
    // with muted text at half alpha.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 50.dp),
        shape = RoundedCornerShape(Radius.button),
        border = BorderStroke(1.dp, if (enabled) color ?: Night.outline else Night.border),
    ) {
        Text(
            text,
            color = if (enabled) color ?: Night.text else Night.muted.copy(alpha = 0.5f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
