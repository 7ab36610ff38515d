package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.WishResult

// Confirmation step of adding a book: cover, title, series, owners, format and the add buttons.
@Composable
private fun ConfirmBook(
    app: SpineboundApp,
    confirm: AddState.Confirm,
    borrowing: Boolean,
    onAddBook: (BookData, Set<String>) -> Unit,
    onAddResult: (AddResult) -> Unit,
    onWishResult: (WishResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val members by app.library.members.collectAsState(emptyList())
    val local by app.library.localMember.collectAsState(null as Member?)
    var title by rememberSaveable { mutableStateOf(confirm.book.title) }
    var authors by rememberSaveable { mutableStateOf(confirm.book.authors.joinToString()) }
    val owners = rememberSaveable { mutableStateOf(emptySet<String>()) }
    // The local member arrives asynchronously and starts as null. It is preselected only while
    // nobody is chosen, so a restored or user-made selection is never overwritten when it loads.
    LaunchedEffect(local) {
        if (owners.value.isEmpty()) local?.let { owners.value = setOf(it.id) }
    }
    var format by rememberSaveable {
        // Digital formats are never preselected; a digital or missing fetched format starts as
        // paperback.
        mutableStateOf(confirm.book.format?.takeIf { !it.isDigital } ?: BookFormat.PAPERBACK)
    }
    var notes by rememberSaveable { mutableStateOf("") }
    val formatsEnabled = formatsEnabled(app)
    // One flag covers all three buttons, so a second tap cannot start another add while one is in
    // flight. Held with remember, it resets after recreation.
    var busy by remember { mutableStateOf(false) }

    confirm.note?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Night.error) }

    // A box set is surfaced with an offer to add its volumes as separate books.
    val boxSet = confirm.book.boxSet?.takeUnless { borrowing }
    if (boxSet != null) {
        Panel {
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
            // onAddBook.
            PillButton(
                "Add as separate books",
                onClick = {
                    onAddBook(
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
        Cover(confirm.book.coverUrl, title, authors, width = 96.dp, height = 144.dp)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank title marks a lookup that found nothing. The title field below stays
            // editable, and the add buttons remain disabled until it is filled.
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
            confirm.book.series.firstOrNull()?.let { s -> Text(seriesLabel(s.name, s.position), color = Night.text) }
            Text("ISBN ${confirm.book.isbn?.isbn13}", style = MaterialTheme.typography.bodySmall, color = Night.muted)
            Text(sourceLabel(confirm.book.source), style = MaterialTheme.typography.bodySmall, color = Night.starlight)
        }
    }

    // Confirm or correct what we found.
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Title") })
    OutlinedTextField(authors, { authors = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Authors") })

    // The same selection is sent as owners when adding to the shelf or borrowing, and as wishers
    // when adding to the wishlist.
    Text("Belongs to \u00b7 wanted by", style = MaterialTheme.typography.labelMedium, color = Night.muted)
    ChipFlowRow {
        for (m in members) {
            val selected = m.id in owners.value
            SpineChip(m.name, selected, onClick = { owners.value = if (selected) owners.value - m.id else owners.value + m.id }) {
                OwnerDots(listOf(m), 10.dp)
            }
        }
    }
    // Every add button is disabled while this is empty. This text only explains why.
    if (owners.value.isEmpty()) {
        Text("Pick at least one owner.", style = MaterialTheme.typography.bodySmall, color = Night.error)
    }

    // Without formats, the add calls keep the fetched format instead of the chip value.
    if (formatsEnabled && !borrowing) FormatFields(format, notes, { format = it }, { notes = it })

    if (borrowing) {
        // Unlike the fields above, the loan draft is held with remember rather than
        // rememberSaveable, so it does not survive a configuration change.
        val loan = remember { BorrowDraft() }
        val recents by app.library.recentPeople.collectAsState(emptyList())
        BorrowFields(loan, recents)
        PillButton("Add as borrowed",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty() && loan.ready,
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        // Returning here when no lender resolves still runs the finally block, so
                        // busy is cleared and the button becomes usable again.
                        val lender = loan.lenderFor(app.library) ?: return@launch
                        onAddResult(
                            app.library.borrowBook(
                                confirm.book.copy(title = title, authors = authors.splitAuthors()),
                                owners = owners.value,
                                lenderId = lender,
                                due = loan.due,
                                notes = loan.note,
                            ),
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())
    } else {
        PillButton("Add to shelf",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty(),
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        onAddResult(
                            app.library.addOwnedBook(
                                confirm.book.copy(
                                    // Edited text wins over whatever was fetched.
                                    title = title,
                                    authors = authors.splitAuthors(),
                                    format = if (formatsEnabled) format else confirm.book.format,
                                    purchase =
                                        confirm.book.purchase?.copy(price = notes.ifBlank { null })
                                            ?: (if (formatsEnabled) PurchaseInfo(price = notes.ifBlank { null }) else null),
                                ),
                                owners = owners.value,
                            ),
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())

        // Wishlist books carry no purchase info, and their format follows the same rule as the
        // shelf add.
        PillOutlinedButton("Add to wishlist",
            enabled = !busy && title.isNotBlank() && owners.value.isNotEmpty(),
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        onWishResult(
                            app.library.addWished(
                                confirm.book.copy(
                                    title = title,
                                    authors = authors.splitAuthors(),
                                    format = if (formatsEnabled) format else confirm.book.format,
                                ),
                                wishers = owners.value,
                            ),
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth())
    }
}
