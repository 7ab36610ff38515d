/*
 * Builds the manual book entry form and its cover photo controls in Compose. Every field reads and
 * writes a ManualDraft that rememberSaveable restores after the activity is recreated.
 * SuggestField reruns a suspend lookup on each edit and shows the results as chips.
 * CoverPhotoButtons gets an image from the camera, the gallery or the stored cover and loads it
 * through app.covers into a crop dialog; CoverPhotoSave then stores the crop and reports its hash
 * through onPicked. All of these paths write to one shared error line.
 */
package nl.zalvoto.spinebound

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.lastAuthorFragment
import nl.zalvoto.spinebound.shared.withAuthorChosen

/**
 * ManualDraft.Saver keeps in-progress edits across configuration changes and process death, and
 * initial is used only when there is no saved state to restore.
 */
@Composable
internal fun rememberManualDraft(initial: BookData): ManualDraft =
    rememberSaveable(saver = ManualDraft.Saver) { ManualDraft(initial) }

/**
 * An OutlinedTextField with a row of suggestion chips underneath. The chips only appear while there
 * are suggestions.
 */
@Composable
private fun SuggestField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    suggest: suspend (String) -> List<String>,
    onPicked: (String) -> Unit,
) {
    // Suggestions are plain remembered state and are not saved, so they are fetched again after
    // recreation.
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    // Because the effect is keyed on value, each edit cancels the lookup still running and starts
    // a new one, so a slow earlier result cannot overwrite a newer one.
    LaunchedEffect(value) { suggestions = suggest(value) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
    // The chip row is left out entirely, not drawn empty, when the lookup returns no matches.
    if (suggestions.isNotEmpty()) {
        ChipFlowRow {
            suggestions.forEach { option -> SpineChip(option, false, { onPicked(option) }) }
        }
    }
}

/** The fields of one manual book form. */
@Composable
internal fun ManualFields(app: SpineboundApp, draft: ManualDraft, showFormat: Boolean = true) {
    val fill = Modifier.fillMaxWidth()
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Cover(draft.coverUrl, draft.title, draft.authors, 96.dp, 144.dp, draft.coverHash)
        // findQuery is a lambda, so it reads the draft only when the finder needs it. Author is
        // the first comma-separated name, and a blank name becomes null: with authors " , Ann" it
        // is null, not "Ann". The current URL is passed only while no own photo hash is set.
        CoverPhotoButtons(
            app = app,
            coverHash = draft.coverHash,
            onPicked = { hash -> draft.coverHash = hash },
            onRemove = { draft.coverHash = null },
            findQuery = {
                CoverQuery(
                    title = draft.title.trim(),
                    author = draft.authors.split(',').firstOrNull()?.trim()?.ifEmpty { null },
                    isbn = Isbn.parse(draft.isbn),
                    currentUrl = draft.coverUrl.takeUnless { draft.coverHash != null },
                )
            },
        )
    }

    OutlinedTextField(draft.title, { draft.title = it }, singleLine = true, modifier = fill, label = { Text("Title") })
    OutlinedTextField(
        value = draft.originalTitle,
        onValueChange = { draft.originalTitle = it },
        singleLine = true,
        modifier = fill,
        label = { Text("Original title") },
    )
    // The lookup receives only lastAuthorFragment of the typed text, and withAuthorChosen merges
    // the picked name into the full comma-separated list instead of replacing it.
    SuggestField(
        value = draft.authors,
        onValueChange = { draft.authors = it },
        label = "Author(s), comma separated",
        modifier = fill,
        suggest = { typed -> app.library.authorSuggestions(lastAuthorFragment(typed)) },
        onPicked = { picked -> draft.authors = withAuthorChosen(draft.authors, picked) },
    )
    // A picked series replaces the whole field, unlike authors.
    SuggestField(
        value = draft.series,
        onValueChange = { draft.series = it },
        label = "Series",
        modifier = fill,
        suggest = { typed -> app.library.seriesSuggestions(typed) },
        onPicked = { picked -> draft.series = picked },
    )
    // A position without a series is flagged.
    val positionProblem = draft.position.isNotBlank() && draft.series.isBlank()
    // The decimal keyboard only changes the on-screen keys, so this text is stored unfiltered,
    // unlike year and pages.
    OutlinedTextField(
        value = draft.position,
        onValueChange = { draft.position = it },
        singleLine = true,
        isError = positionProblem,
        modifier = fill,
        label = { Text("Series position") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    // The number problem is placed right under the position field, and the final problem line
    // skips it so it is not shown twice.
    draft.numberProblem?.let {
        Text(it, color = Night.error, style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Input is reduced to digits and then cut to four characters, so "19a84x5" becomes "19845"
        // and then "1984".
        OutlinedTextField(
            value = draft.year,
            onValueChange = { draft.year = it.filter(Char::isDigit).take(4) },
            singleLine = true,
            modifier = Modifier.weight(1f),
            label = { Text("Year") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedTextField(
            value = draft.language,
            onValueChange = { draft.language = it },
            singleLine = true,
            modifier = Modifier.weight(1f),
            label = { Text("Language") },
        )
    }
    SuggestField(
        value = draft.publisher,
        onValueChange = { draft.publisher = it },
        label = "Publisher",
        modifier = fill,
        suggest = { typed -> app.library.publisherSuggestions(typed) },
        onPicked = { picked -> draft.publisher = picked },
    )
    // Pages are capped at five digits, so the largest value that can be entered is 99999.
    OutlinedTextField(
        value = draft.pages,
        onValueChange = { draft.pages = it.filter(Char::isDigit).take(5) },
        singleLine = true,
        modifier = fill,
        label = { Text("Pages") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    if (showFormat) {
        Text("Format", color = Night.muted, style = MaterialTheme.typography.labelMedium)
        ChipFlowRow {
            BookFormat.entries.forEach { entry ->
                SpineChip(entry.label, draft.format == entry, {
                    // Tapping the selected chip clears the format to null, and tapping another
                    // chip switches to it, so at most one format is selected.
                    draft.format = if (draft.format == entry) null else entry
                })
            }
        }
    }
    // The ISBN is stored exactly as typed, with no filtering, so hyphens and letters stay in the
    // draft.
    OutlinedTextField(
        value = draft.isbn,
        onValueChange = { value -> draft.isbn = value },
        singleLine = true,
        modifier = fill,
        label = { Text("ISBN") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The number problem is already shown under the position field.
    draft.problem?.takeIf { it != draft.numberProblem }?.let { problem ->
        Text(problem, color = Night.error, style = MaterialTheme.typography.bodySmall)
    }
}

/** Camera, gallery, crop, find and remove buttons for one cover. */
@Composable
internal fun CoverPhotoButtons(
    app: SpineboundApp,
    coverHash: String?,
    onPicked: (String) -> Unit,
    onRemove: (() -> Unit)?,
    findQuery: (() -> CoverQuery)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is kept so it can be passed to CoverPhotoSave, which writes to the
    // same error line that error delegates to.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The capture path must survive recreation, because the camera app can cause the activity to
    // be rebuilt before the result callback reads it.
    var capturePath by rememberSaveable { mutableStateOf<String?>(null) }
    var showFinder by rememberSaveable { mutableStateOf(false) }
    // A non-null bitmap opens the crop dialog. It is held only in memory, so a pending crop is
    // lost on recreation.
    var cropping by remember { mutableStateOf<Bitmap?>(null) }
    // store loads the URI off the composition. On success it clears the error and opens the crop
    // dialog, and on failure it sets a message. then runs after either outcome, which the camera
    // uses to delete its temporary file.
    fun store(uri: Uri, then: () -> Unit = {}) {
        scope.launch {
            runCatching { app.covers.load(uri) }
                .onSuccess {
                    error = null
                    cropping = it
                }
                .onFailure { error = "Could not use that photo. Try another one." }
            then()
        }
    }
    // The path is cleared as soon as it is read, so a later result cannot reuse it. With no
    // pending path the result is ignored, and the temporary file is deleted whether or not a
    // picture was saved.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = capturePath?.also { capturePath = null }?.let(::File) ?: return@rememberLauncherForActivityResult
        if (saved) store(Uri.fromFile(file)) { file.delete() } else file.delete()
    }
    // A cancelled picker returns a null URI, which does nothing.
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { store(it) } }

    // cropping is cleared before the save coroutine starts, so the dialog closes at once while the
    // save finishes in the background.
    cropping?.let { bitmap ->
        CoverCropDialog(
            photo = bitmap,
            onUse = { cropped ->
                cropping = null
                scope.launch { CoverPhotoSave(app, cropped, onPicked, errorState).save() }
            },
            onCancel = { cropping = null },
        )
    }
    // query() is read while the dialog is composed, so the finder sees the current draft values.
    if (showFinder) findQuery?.let { query ->
        FindCoverDialog(
            app = app,
            query = query(),
            onPicked = {
                showFinder = false
                error = null
                onPicked(it)
            },
            onUploadPhoto = null,
            onDismiss = { showFinder = false },
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(Gap.item), horizontalAlignment = Alignment.Start) {
        if (coverHash != null) {
            // The stored cover file is loaded again into the crop dialog, so a new crop starts
            // from the saved image.
            PillOutlinedButton("Adjust crop", Modifier.fillMaxWidth(), onClick = {
                scope.launch {
                    runCatching {
                        app.covers.run { load(Uri.fromFile(file(coverHash))) }
                    }.onSuccess {
                        error = null
                        cropping = it
                    }.onFailure {
                        error = "Could not open the current cover. Take or choose a photo again."
                    }
                }
            })
        }
        if (findQuery != null) {
            // findQuery() is called on every composition, so the button is enabled only while the
            // trimmed title is non-empty.
            PillOutlinedButton("Find cover…", Modifier.fillMaxWidth(), enabled = findQuery().title.isNotEmpty(), onClick = { showFinder = true })
        }
        // Each shot gets a new name in the cache folder, based on nanoTime, and its path is
        // recorded before the launch. The authority must match a FileProvider declared under
        // packageName plus ".files".
        PillOutlinedButton("Take photo", Modifier.fillMaxWidth(), onClick = {
            val folder = File(context.cacheDir, "capture").apply { mkdirs() }
            val file = File(folder, "cover-${System.nanoTime()}.jpg")
            capturePath = file.path
            try {
                camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
            } catch (_: ActivityNotFoundException) {
                error = "No camera app found. Choose a photo instead."
            }
        })
        PillOutlinedButton("Choose photo", Modifier.fillMaxWidth(), onClick = {
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        })
        // Remove appears only when a cover hash exists and the caller supplied onRemove.
        if (coverHash != null) {
            onRemove?.let {
                PillOutlinedButton("Remove photo", Modifier.fillMaxWidth(), onClick = it)
            }
        }
        // A single error line under the buttons shows the most recent failure from any of these
        // paths.
        error?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodySmall) }
    }
}
