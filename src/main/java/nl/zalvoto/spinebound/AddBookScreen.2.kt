package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.WishResult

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
    // Saved through addStateSaver so the current step survives recreation; the manual flag only
    // picks the starting step on first composition.
    val state = rememberSaveable(
        stateSaver = addStateSaver,
    ) {
        // Manual entry starts from a blank book with no authors and no ISBN, marked as a manual
        // source.
        mutableStateOf<AddState>(
            if (manual) AddState.Manual(BookData("", emptyList(), null, source = LookupSource.MANUAL))
            else AddState.Entry(initialMessage),
        )
    }
    val scope = rememberCoroutineScope()
    // Saved with the state so a recreated screen knows the initial ISBN was already handled and
    // does not start a second lookup.
    var lookedUp by rememberSaveable { mutableStateOf(false) }

    // Looks the initial ISBN up only once, also after the screen is recreated.
    LaunchedEffect(initialIsbn) {
        // lookedUp is never reset, so a later change of initialIsbn restarts the effect but does
        // not start another lookup.
        if (!lookedUp) {
            // Set before submitting, so the flag is already true if the lookup fails or the screen
            // is recreated mid-lookup.
            lookedUp = true
            // Passes the screen's remembered scope rather than the effect's own coroutine scope.
            if (initialIsbn != null) submit(scope, state, app, initialIsbn)
        }
    }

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
            // Close stays visible in every step, including during a lookup.
            TextButton(onClick = onClose) { Text("Close") }
        }

        // Each branch moves the flow by replacing state.value; "Add another" and "Done" paths
        // return to a fresh Entry with no message.
        when (val s = state.value) {
            is AddState.Entry -> IsbnEntry(
                message = s.message,
                onSubmit = { submit(scope, state, app, it) },
                onScan = onScan,
                onManual = {
                    state.value = AddState.Manual(BookData("", emptyList(), null, source = LookupSource.MANUAL))
                },
            )

            is AddState.Looking -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.height(24.dp), strokeWidth = 2.dp)
                // Shows the ISBN-13 form whatever form was entered.
                Text("Looking up ${s.isbn.isbn13}…", color = Night.muted)
            }

            is AddState.Confirm -> ConfirmBook(
                app = app,
                confirm = s,
                borrowed = borrowed,
                onBoxSet = onBoxSet,
                onResult = { result ->
                    when (result) {
                        is AddResult.Added -> onOpen(result.copyId)
                        is AddResult.Duplicate -> state.value = AddState.Duplicate(result.copyId, s.book.isbn!!)
                    }
                },
                onWish = { result ->
                    state.value = when (result) {
                        is WishResult.OnShelf -> AddState.Duplicate(result.copyId, s.book.isbn!!)
                        is WishResult.AlreadyWished -> AddState.WishedBefore(result.wishId)
                        is WishResult.Wished -> AddState.Wished
                    }
                },
            )

            is AddState.Manual -> ManualBookForm(
                app = app,
                manual = s,
                borrowed = borrowed,
                onResult = { result, isbn ->
                    when (result) {
                        is AddResult.Added -> onOpen(result.copyId)
                        is AddResult.Duplicate -> state.value = AddState.Duplicate(result.copyId, isbn!!)
                    }
                },
                onWish = { result, isbn ->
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
                onOpen = onOpen,
                onConfirm = { state.value = AddState.Confirm(s.online, s.note) },
                onCancel = { state.value = AddState.Entry() },
            )

            is AddState.WishedBefore -> WishedNotice(
                app = app,
                wishId = s.wishId,
                onOpen = onOpen,
                onWishlist = onWishlist,
                onDone = { state.value = AddState.Entry() },
            )

            // Wished holds no data, so it is matched by value rather than by type.
            AddState.Wished -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Added to your wishlist", color = Night.starlight, style = MaterialTheme.typography.titleMedium)
                ActionRow {
                    PillButton(
                        "Open wishlist",
                        Modifier.weight(1f),
                        onClick = onWishlist,
                    )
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
                onDone = { state.value = AddState.Entry() },
            )
        }
    }
}
