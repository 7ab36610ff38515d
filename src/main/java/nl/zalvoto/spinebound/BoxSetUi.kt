/*
 * Compose screens for box sets, built on the Library's flows: boxSets, browse and localMember are
 * collected as state, and every change goes back through the small suspend helpers at the top.
 * ProvideBoxSets publishes the box map and an open callback through LocalBoxSets. BoxViewScreen
 * lists one box's books and offers editing, removing a book and dissolving the box. GroupBoxSheet
 * puts selected copies into a new or existing box. Click handlers launch helpers in a remembered
 * coroutine scope, and the screens redraw when the flows emit again.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/**
 * Only the copy id is passed, not the box id, so the Library call works out which box the copy
 * leaves.
 */
private suspend fun removeFromBox(library: Library, item: BrowseItem) {
    library.removeFromBox(item.item.copy.id)
}

/**
 * Wraps the single id in a one-element set so that adding one copy uses the same addToBox call as
 * adding many.
 */
internal suspend fun addCopyToBox(library: Library, boxId: String, id: String) {
    library.addToBox(boxId, setOf(id))
}

/**
 * The set drops duplicate copy ids before the move, so a book listed twice is moved once.
 */
private suspend fun moveToShelf(library: Library, books: List<BrowseItem>, shelfId: String) {
    library.moveToShelf(books.map { it.item.copy.id }.toSet(), shelfId)
}

private suspend fun dissolveBox(library: Library, boxId: String) {
    library.dissolveBox(boxId)
}

private suspend fun addIdsToBox(library: Library, box: BoxSet, ids: Set<String>) {
    library.addToBox(box.id, ids)
}

/**
 * The title is passed as MutableState and read when the coroutine runs, so edits made before the
 * launch are kept. The title is trimmed, and a null parsed ISBN sends no ISBN.
 */
private suspend fun createBoxFromTitle(
    library: Library,
    title: MutableState<String>,
    ids: Set<String>,
    parsed: Isbn?,
) {
    library.createBoxFromCopies(
        title.value.trim(),
        ids,
        parsed?.isbn13,
    )
}

/** The box sets the screens below show, by id, and how to open one; empty while box sets are off. */
val LocalBoxSets = compositionLocalOf { BoxSets() }

/** Provides [LocalBoxSets] from the library's box sets; [onBox] opens one by id. */
@Composable
fun ProvideBoxSets(app: SpineboundApp, onBox: (String) -> Unit, content: @Composable () -> Unit) {
    // This is read again on each composition, so a change in sync status shows or hides boxes
    // without a restart.
    val enabled = boxSetsEnabled(app)
    // Until the flow emits, the empty list means that no box sets are known.
    val boxes by app.library.boxSets.collectAsState(emptyList())
    // With box sets off, no book reads as boxed, so no screen draws a box.
    val sets = BoxSets(if (enabled) boxes.associateBy { it.id } else emptyMap(), onBox)
    CompositionLocalProvider(LocalBoxSets provides sets, content = content)
}

/**
 * One box set: its name and ISBN, then the books it holds, each opening its copy and each able to
 * leave the box. "Edit" changes the box's name, ISBN and cover; "Dissolve" lets every book stand
 * loose again and goes back.
 */
@Composable
fun BoxViewScreen(app: SpineboundApp, boxId: String, onBack: () -> Unit, onBook: (String) -> Unit) {
    val library = app.library
    // The initial value is null rather than empty so that "not loaded yet" can be told apart from
    // "no boxes", which keeps box null until real data arrives.
    val boxes by library.boxSets.collectAsState(null)
    val browse by library.browse.collectAsState(emptyList())
    val me by library.localMember.collectAsState(null)
    var editing by remember { mutableStateOf(false) }
    var dissolving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This is built once and remembered, with false, an empty set and no-op callbacks, so every
    // BookRow gets the same instance across recompositions.
    val noSelection = remember { Selection(false, emptySet(), {}, {}) }
    // Nothing but the back button shows until the boxes load, or once this box is gone.
    val box = boxes?.firstOrNull { it.id == boxId }
    // The books are taken from the whole browse list by their boxSetId, so an empty box, or a box
    // whose books have not loaded, shows no rows.
    val books = browse.filter { it.item.copy.boxSetId == boxId }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        BackButton(onBack)
        if (box != null) {
            // With three books in the box, the label is built from books.size, which is 3.
            Eyebrow("Box set · ${booksLabel(books.size)}")
            Text(box.title, style = MaterialTheme.typography.headlineMedium, color = Night.text)
            box.isbn?.let { Text("ISBN $it", color = Night.muted, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(Gap.item)) {
                SpineTextButton("Edit") { editing = true }
                TextButton(onClick = { dissolving = true }, content = ComposableSingletonsBoxSetUi.dissolveLabel)
            }
            for (book in books) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the book row all the width the remove icon does not use.
                    Box(Modifier.weight(1f)) { BookRow(book, me?.id, noSelection, onBook) }
                    IconAction("Take ${book.item.work.title} out of the box", listOf("M6 6l12 12M18 6L6 18")) {
                        // The row disappears only when browse emits again without this copy's
                        // boxSetId pointing here.
                        scope.launch { removeFromBox(library, book) }
                    }
                }
            }
        }
    }

    // The box must be non-null before the sheet is shown; its close callback clears the editing
    // flag.
    if (box != null && editing) BoxEditSheet(app, box) { editing = false }
    if (box != null && dissolving) {
        AlertDialog(
            onDismissRequest = { dissolving = false },
            title = ComposableSingletonsBoxSetUi.dissolveTitle,
            text = { Text("The books stay in your library, each standing on its own.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        dissolving = false
                        scope.launch {
                            // The dialog is closed before the launch. onBack runs only after
                            // dissolveBox returns, so the app goes back only once the Library call
                            // has finished without throwing.
                            dissolveBox(library, box.id)
                            onBack()
                        }
                    },
                    content = ComposableSingletonsBoxSetUi.dissolveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { dissolving = false }, content = ComposableSingletonsBoxSetUi.dissolveCancelLabel)
            },
            containerColor = Night.dusk,
        )
    }
}

/**
 * "Group as box set": the [selected] copies go into one box, a new one named here (its ISBN is
 * optional) or, with [existing], one of the boxes already in the library.
 */
@Composable
fun GroupBoxSheet(
    library: Library,
    selected: List<ShelfItem>,
    existing: Boolean,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The empty initial list hides the existing-box chips until the first emission.
    val boxes by library.boxSets.collectAsState(emptyList())
    // This is kept as MutableState rather than a delegated var, so createBoxFromTitle can read the
    // current text itself.
    val title = remember { mutableStateOf("") }
    var isbnText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The set drops duplicate copy ids from the selection.
    val ids = selected.map { it.copy.id }.toSet()
    // This is parsed again on every keystroke, so both isbnError and the parsed value passed on
    // stay in step with the field.
    val parsed = Isbn.parse(isbnText)
    // Blank is fine (no ISBN); anything else must be a valid ISBN.
    val isbnError = isbnText.isNotBlank() && parsed == null

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Group as box set", style = MaterialTheme.typography.titleLarge)
            Text(booksLabel(selected.size), color = Night.muted)
            // Existing boxes are offered only in existing mode, and only when the library has at
            // least one box.
            if (existing && boxes.isNotEmpty()) {
                ChipFlowRow {
                    boxes.forEach { box ->
                        SpineChip(box.title, false, {
                            // The copies are added to the tapped box, and onDone follows once the
                            // add returns.
                            scope.launch {
                                addIdsToBox(library, box, ids)
                                onDone()
                            }
                        })
                    }
                }
            }
            OutlinedTextField(
                value = title.value, onValueChange = { title.value = it },
                label = ComposableSingletonsBoxSetUi.boxTitleLabel, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = isbnText, onValueChange = { isbnText = it },
                label = ComposableSingletonsBoxSetUi.boxIsbnLabel, singleLine = true, modifier = Modifier.fillMaxWidth(),
                isError = isbnError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            error?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodySmall) }
            // The button is disabled while the title is blank or whitespace only, for example "
            // ", or while the ISBN field holds text that Isbn.parse rejects. A filled title with
            // an empty ISBN field is allowed.
            PillButton("Group ${booksLabel(selected.size)}", Modifier.fillMaxWidth(), enabled = title.value.isNotBlank() && !isbnError) {
                scope.launch {
                    // Only IllegalStateException is caught. Its message is shown below the fields,
                    // and because onDone is skipped, the sheet stays open.
                    try {
                        createBoxFromTitle(library, title, ids, parsed)
                        onDone()
                    } catch (e: IllegalStateException) {
                        // Box sets switched off on the server.
                        error = e.message
                    }
                }
            }
            // Cancel uses the same onDismiss as swiping the sheet away.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = ComposableSingletonsBoxSetUi.groupCancelLabel,
            )
        }
    }
}
