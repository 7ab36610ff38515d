/*
 * Loads a work, and optionally one item, as flows and shows an edit form once they have arrived.
 * The form prefills a draft from the work. On save it writes the work row first, then the copy's
 * format, then the copy's ISBN, and stops at the first failure. EditBookScreen only waits for
 * loading and passes the item's copy down, so EditBookForm gets a copy exactly when an itemId was
 * given and has loaded. Errors live in local state and show under the fields, and save calls
 * onDone only after every step that applies has succeeded.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Copy
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.WorkView
import nl.zalvoto.spinebound.shared.primarySeries

/**
 * Form for correcting the details of a book already on the shelf. It rewrites
 * the work row and, when an item is given, also that copy's format and ISBN.
 *
 * Every field fills from what the work already says. Cancel writes nothing —
 * every field is local to this composable, so there is nothing to undo.
 */
@Composable
fun EditBookScreen(app: SpineboundApp, workId: String, itemId: String?, onDone: () -> Unit) {
    // remember keyed on workId keeps one flow per work, so recomposition doesn't resubscribe. The
    // state is null until the first emission.
    val workView by remember(workId) { app.library.workView(workId) }.collectAsState(initial = null)
    // With no itemId, flowOf(null) gives a flow that only ever yields null, so item stays null and
    // the form is built without a copy.
    val item by remember(itemId) {
        itemId?.let { app.library.item(it) } ?: flowOf(null)
    }.collectAsState(initial = null)

    // Returning early from the composable draws nothing until the work view is non-null.
    val view = workView ?: return
    // An item that was asked for but hasn't loaded yet shows nothing.
    if (itemId != null && item == null) return

    // Only the item's copy is passed on; the form never sees the rest of the item.
    EditBookForm(app, view, item?.copy, onDone)
}

@Composable
private fun EditBookForm(
    app: SpineboundApp,
    view: WorkView,
    copy: Copy?,
    onDone: () -> Unit,
) {
    val work = view.work
    // Only the primary series line is edited by this form.
    val curated = view.primarySeries
    // Rebuilt on every recomposition from the current work. A stored isbn13 that Isbn.parse
    // rejects prefills as no ISBN, and series holds at most one hint, taken from the primary
    // series.
    val prefilled = work.let {
        BookData(
            title = it.title,
            originalTitle = it.originalTitle,
            authors = it.authors,
            isbn = it.isbn13?.let { raw -> Isbn.parse(raw) },
            coverUrl = it.coverUrl,
            series = listOfNotNull(curated?.let { place ->
                SeriesHint(place.series.name, place.entry.position)
            }),
            source = LookupSource.MANUAL,
            coverHash = it.coverHash,
            year = it.year,
            publisher = it.publisher,
            language = it.language,
            pages = it.pageCount,
            // The copy's own format wins over the work's.
            format = copy?.format ?: work.format,
        )
    }

    val draft = rememberManualDraft(prefilled)
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var isbnTaken by remember { mutableStateOf(false) }
    var formatError by remember { mutableStateOf<String?>(null) }
    // Keyed on the copy's id, so showing another copy restarts the field from that copy's stored
    // ISBN. A copy without an ISBN starts with an empty field.
    var copyIsbn by remember(copy?.id) { mutableStateOf(copy?.isbn13 ?: "") }
    var copyIsbnError by remember { mutableStateOf<String?>(null) }

    fun save() {
        // Set before any check so Save is disabled while writing. Every early exit below sets it
        // back to false, while the success paths leave it true and call onDone.
        saving = true
        val book = draft.toBook()
        // Whitespace-only input becomes null, meaning no ISBN. Text that Isbn.parse rejects stops
        // save here, before any coroutine starts; let and run are inline, so return leaves save
        // itself.
        val isbn = copyIsbn.trim().ifEmpty { null }?.let { raw ->
            Isbn.parse(raw) ?: run {
                copyIsbnError = "That isn't a valid ISBN."
                saving = false
                return
            }
        }
        scope.launch {
            // Only check work-to-work collisions when the work's ISBN actually
            // moves.
            if (book.isbn?.isbn13 != work.isbn13 &&
                !app.library.isbnFree(book.isbn?.isbn13, work.id)
            ) {
                // Nothing has been written when this check fails, so returning here leaves the
                // library as it was.
                isbnTaken = true
                saving = false
                return@launch
            }
            // isbn10 and isbn13 both come from the draft's parsed ISBN, so clearing it clears
            // both. The series is matched by curated's id, which is null when the work had no
            // primary series.
            val oldCover = app.library.editWork(
                work.copy(
                    title = book.title,
                    originalTitle = book.originalTitle,
                    authors = app.library.canonicalAuthors(book.authors),
                    isbn10 = book.isbn?.isbn10,
                    isbn13 = book.isbn?.isbn13,
                    coverHash = book.coverHash,
                    year = book.year,
                    publisher = book.publisher,
                    language = book.language,
                    pageCount = book.pages,
                    // With a copy, the format change goes to the copy below.
                    format = if (copy == null) book.format else work.format,
                ),
                primarySeriesId = curated?.series?.id,
                seriesName = draft.series,
                position = book.series.firstOrNull()?.position,
            )
            // The value editWork hands back, when not null, goes to covers.delete only after the
            // work row has been written.
            oldCover?.let { app.covers.delete(it) }

            // A changed format is written to this phone's copy.
            if (copy != null && book.format != null && book.format != copy.format) {
                // For example, a copy in one format with the draft set to another calls editCopy
                // with the draft's format and the copy's unchanged platform. onFailure is inline,
                // so return@launch ends the coroutine, shows the exception's message and skips the
                // ISBN step and onDone.
                runCatching { app.library.editCopy(copy.id, book.format!!, copy.platform) }
                    .onFailure { formatError = it.message; saving = false; return@launch }
            }

            // The work is already saved at this point; a refused ISBN move
            // keeps the form open.
            if (copy == null) {
                // Without a copy there is no copy format or ISBN to write, so the form closes.
                onDone()
                return@launch
            }
            // An unchanged ISBN leaves the copy untouched.
            if (isbn?.isbn13 == copy.isbn13) {
                // For example, an empty field and a copy with no ISBN give null == null, so
                // setCopyIsbn is never called.
                onDone()
                return@launch
            }
            // Reached only when the ISBN differs. An emptied field passes null, so a copy that had
            // an ISBN loses it.
            runCatching { app.library.setCopyIsbn(copy.id, isbn) }
                .onFailure { copyIsbnError = it.message; saving = false; return@launch }
            onDone()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls onDone; it neither waits for nor stops a save already running.
            TextButton(onClick = onDone) { Text("Cancel") }
            Text(
                "Edit book",
                color = Night.text,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Disabled while saving, so a second tap can't launch a second coroutine. The label's
            // colour follows canSave only.
            TextButton(onClick = ::save, enabled = !saving && draft.canSave) {
                Text("Save", color = if (draft.canSave) Night.candle else Night.muted)
            }
        }
        // weight(1f) gives the scrolling fields all the height left under the top bar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ManualFields edits the same draft that save reads back with toBook.
            ManualFields(app, draft)

            // Set only by the clash check in save, when the work's ISBN moved to one that isbnFree
            // refuses.
            if (isbnTaken) {
                Text(
                    "Another book in your library already has this ISBN.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.error,
                )
            }
            formatError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Night.error) }

            if (copy != null) {
                OutlinedTextField(
                    value = copyIsbn,
                    onValueChange = { copyIsbn = it; copyIsbnError = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ISBN of this copy") },
                    supportingText = { Text("Leave empty for a copy without an ISBN.") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                copyIsbnError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Night.error) }
            }

            Text(
                "Your own cover photo replaces the online cover. In a shared library the other phones get it too.",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted,
            )

            // Only the primary series is edited above; the others are kept.
            if (view.series.size > 1) {
                Text(
                    "Other series stay as they are; change them under Your copy → Series.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.muted,
                )
            }
            // Blank space at the end of the scroll so the last text isn't flush with the bottom
            // edge.
            Box(Modifier.height(24.dp))
        }
    }
}
