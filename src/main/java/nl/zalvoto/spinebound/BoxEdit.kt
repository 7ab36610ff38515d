/*
 * Shows a bottom sheet that edits a stored box set's title, ISBN and cover, keeping the edits in
 * local Compose state until Save. On every recomposition the ISBN text is parsed, and the parse
 * result with two derived flags drives the field's error display and whether Save is enabled. Save
 * launches a coroutine that rewrites the box through app.library.editBox, then closes the sheet.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import nl.zalvoto.spinebound.shared.Isbn

/** Edit a box's title, ISBN and cover. An unchanged ISBN text keeps the stored ISBN as it was. */
@Composable
fun BoxEditSheet(app: SpineboundApp, box: BoxSet, onDismiss: () -> Unit) {
    // These states are seeded from box on first composition only, because remember has no key
    // here.
    var title by remember { mutableStateOf(box.title) }
    // A null stored ISBN becomes empty text, so the field starts blank.
    var isbnText by remember { mutableStateOf(box.isbn.orEmpty()) }
    var coverHash by remember { mutableStateOf(box.coverHash) }
    val scope = rememberCoroutineScope()

    val isbn = Isbn.parse(isbnText)
    // Comparison is on trimmed text, so a stored null with a field of spaces, or the stored value
    // plus a trailing space, both count as unchanged.
    val unchanged = isbnText.trim() == (box.isbn ?: "")
    // Blank text is never an error, and neither is untouched text, so a stored ISBN that
    // Isbn.parse rejects does not block Save.
    val isbnError = isbnText.isNotBlank() && isbn == null && !unchanged

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(Gap.group),
        ) {
            Text("Edit box", color = Night.text, style = MaterialTheme.typography.titleMedium)

            OutlinedTextField(
                value = title, onValueChange = { title = it },
                label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = isbnText, onValueChange = { isbnText = it },
                label = { Text("ISBN (recommended)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                supportingText = if (isbnError) {
                    { Text("Not a valid ISBN") }
                } else null,
                isError = isbnError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Caches a lambda, not a query, so title and coverHash are read when
                // CoverPhotoButtons calls it; only a new parsed ISBN or box rebuilds it. Once a
                // cover hash is set, currentUrl is null.
                val coverQuery = remember(isbn, box) {
                    {
                        CoverQuery(
                            title = title.trim(),
                            author = null,
                            isbn = isbn,
                            currentUrl = if (coverHash != null) null else box.coverUrl,
                        )
                    }
                }
                Cover(box.coverUrl, title, "", 96.dp, 144.dp, coverHash)
                CoverPhotoButtons(
                    app = app,
                    coverHash = coverHash,
                    onPicked = { coverHash = it },
                    onRemove = { coverHash = null },
                    findQuery = coverQuery,
                )
            }

            // A blank ISBN still allows saving, since isbnError is false for blank text.
            val canSave = title.isNotBlank() && !isbnError
            PillButton("Save", modifier = Modifier.fillMaxWidth(), enabled = canSave) {
                scope.launch {
                    // editBox applies this transform to the stored box, and copy keeps every field
                    // not named. The title is saved untrimmed. A changed ISBN is stored as its
                    // ISBN-13 form, and a changed field left blank parses to null, which clears
                    // it.
                    app.library.editBox(box.id) {
                        copy(
                            title = title,
                            isbn = if (unchanged) box.isbn else isbn?.isbn13,
                            coverHash = coverHash,
                        )
                    }
                    // Runs only after editBox returns, so the sheet stays open while the edit is
                    // in progress.
                    onDismiss()
                }
            }
        }
    }
}
