package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource

// Parses the typed ISBN, checks the shelf and the wish list for it, then looks it up
// and moves the screen to the matching state.
private fun submit(
    scope: CoroutineScope,
    state: MutableState<AddState>,
    app: SpineboundApp,
    raw: String,
) {
    val isbn = Isbn.parse(raw)
    if (isbn == null) {
        // Invalid input stays on the entry screen and quotes the raw text back. No coroutine is
        // launched.
        state.value = AddState.Entry("\"$raw\" isn't a valid ISBN. Check the digits on the back cover.")
        return
    }
    scope.launch {
        val unlinked = app.library.unlinkedOnShelf(isbn.isbn13)
        // An unlinked copy on the shelf skips the duplicate and wish checks.
        if (!unlinked) {
            val copyId = app.library.copyOnShelf(isbn.isbn13)
            if (copyId != null) {
                state.value = AddState.Duplicate(copyId, isbn)
                return@launch
            }
            val wishId = app.library.wishIdForIsbn(isbn.isbn13)
            if (wishId != null) {
                state.value = AddState.WishedBefore(wishId)
                return@launch
            }
        }
        // Set before the suspending lookup so the screen shows progress while it runs.
        state.value = AddState.Looking(isbn)
        when (val result = app.lookup.lookup(isbn)) {
            is LookupResult.Found -> {
                // A manual match links the found data to an existing work instead of adding a new
                // one.
                val work = app.library.manualMatch(result.book)
                if (work != null) {
                    state.value = AddState.Link(work, result.book, foundNote(result))
                    return@launch
                }
                // An unlinked copy on the shelf skipped the duplicate check before the lookup, so
                // this is where it happens. A manual match above takes priority over it.
                val copyId = app.library.copyOnShelf(isbn.isbn13)
                if (copyId != null) {
                    state.value = AddState.Duplicate(copyId, isbn)
                    return@launch
                }
                state.value = AddState.Confirm(result.book, foundNote(result))
            }
            is LookupResult.NotFound -> {
                // A book not found online may still sit on the shelf as an unlinked copy, so it is
                // reported as a duplicate rather than opened for manual entry.
                val copyId = app.library.copyOnShelf(isbn.isbn13)
                state.value = if (copyId != null) {
                    AddState.Duplicate(copyId, isbn)
                } else {
                    // The manual form starts with an empty title and no authors but keeps the
                    // parsed ISBN.
                    AddState.Manual(
                        BookData("", emptyList(), isbn, source = LookupSource.MANUAL),
                        notFoundNote(result),
                    )
                }
            }
        }
    }
}

@Composable
private fun IsbnEntry(
    errorMessage: String?,
    onLook: (String) -> Unit,
    scanBarcode: () -> Unit,
    onAddManually: () -> Unit,
) {
    // Saveable, so typed digits survive rotation and process recreation.
    var isbn by rememberSaveable { mutableStateOf("") }

    if (errorMessage != null) {
        Text(
            errorMessage,
            color = Night.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    OutlinedTextField(
        value = isbn,
        onValueChange = { isbn = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ISBN / BNB number / barcode") },
        placeholder = { Text("ISBN, BNB reference, e.g. 9781408855652 or GBC013300, or scan a barcode") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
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
    PillOutlinedButton(
        text = "Add manually",
        onClick = onAddManually,
        modifier = Modifier.fillMaxWidth(),
    )
}
