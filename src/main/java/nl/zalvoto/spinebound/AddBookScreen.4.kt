package nl.zalvoto.spinebound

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.WishResult

@Composable
private fun ManualBookForm(
    app: SpineboundApp,
    found: AddState.Manual,
    toLoan: Boolean,
    onAdded: (AddResult, Isbn) -> Unit,
    onWished: (WishResult, Isbn) -> Unit,
) {
    val members by app.library.members.collectAsState(initial = emptyList())
    val local by app.library.localMember.collectAsState(initial = null)
    val shelves by app.library.shelves.collectAsState(initial = emptyList())
    val form = rememberManualDraft(found.book)
    var selectedIds by rememberSaveable { mutableStateOf(emptySet<String>()) }
    // Add-to-shelf only; the wishlist ignores shelving. Null = no shelf.
    var shelfId by rememberSaveable { mutableStateOf<String?>(null) }
    var titleOverride by rememberSaveable { mutableStateOf("") }
    var format by rememberSaveable { mutableStateOf<BookFormat?>(null) }
    var isbnOverride by rememberSaveable { mutableStateOf("") }
    val showFormats = formatsEnabled(app)
    // Plain remember, so a save in flight is not restored after recreation. While true, every
    // action button is disabled, so one tap cannot start two saves.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Prefill the current owner once; the user can still toggle them off.
    LaunchedEffect(local) {
        // Reruns whenever the local member changes, but only fills an empty selection, so a choice
        // the user already made is never overwritten. The initial null does nothing.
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
            ) { OwnerDots(listOf(member), size = 10.dp) }
        }
    }
    if (selectedIds.isEmpty()) Text(
        "Pick at least one owner.",
        color = Night.error,
        style = MaterialTheme.typography.bodySmall,
    )

    if (showFormats && !toLoan) FormatFields(
        addFormat,
        isbnOverride,
        { format = it },
        { isbnOverride = it },
    )
    // addFormat only falls back to non-digital formats, so the shelf picker hides only when the
    // user picks a digital format.
    if (shelves.isNotEmpty() && !addFormat.isDigital) {
        Text("Shelf", color = Night.muted, style = MaterialTheme.typography.labelMedium)
        ChipFlowRow {
            SpineChip("No shelf", selected = shelfId == null, onClick = { shelfId = null })
            shelves.forEach { shelf ->
                SpineChip(shelf.name, selected = shelfId == shelf.id, onClick = { shelfId = shelf.id })
            }
        }
    }

    OutlinedTextField(
        titleOverride,
        { titleOverride = it },
        Modifier.fillMaxWidth(),
        label = { Text("Title") },
        minLines = 2,
    )

    // An add needs at least one owner and a savable form, and no other save may be running.
    val canAdd = !saving && form.canSave && selectedIds.isNotEmpty()
    // The loan path shows only its own button and returns, so shelf and wishlist actions never
    // appear for a loan. It takes the title from the form and passes the raw format, which stays
    // null unless one was picked.
    if (toLoan) {
        // Kept only while the loan branch is composed and not saved across recreation, so its
        // fields reset when toLoan flips.
        val borrow = remember { BorrowDraft() }
        val recentPeople by app.library.recentPeople.collectAsState(initial = emptyList())
        BorrowFields(borrow, people = recentPeople)
        PillButton(
            "Add as borrowed",
            Modifier.fillMaxWidth(),
            enabled = canAdd && borrow.ready,
        ) {
            scope.launch {
                saving = true
                try {
                    onAdded(
                        app.addBookAsBorrowed(
                            title = form.title,
                            author = form.author,
                            format = format,
                            coverUrl = form.cover,
                            ownerIds = selectedIds,
                            borrowedById = borrow.borrowedById,
                            externalLentTo = borrow.lentTo,
                        ),
                        form.book?.isbn ?: nl.zalvoto.spinebound.shared.Isbn("UNKNOWN"),
                    )
                } finally {
                    // Runs even when the add throws, so the buttons enable again.
                    saving = false
                }
            }
        }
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
                    // A blank override counts as no ISBN. The reported ISBN falls back from the
                    // parsed override to the found book's ISBN, then to the "UNKNOWN" placeholder.
                    val isbn = isbnOverride.ifBlank { null }
                    onAdded(
                        app.addBookToLibrary(
                            title = titleOverride.ifBlank { null },
                            author = form.author,
                            format = format ?: addFormat,
                            isbn = isbn,
                            coverUrl = form.cover,
                            ownerIds = selectedIds,
                            // Digital books carry no shelf.
                            shelfId = shelfId.takeUnless { addFormat.isDigital },
                        ),
                        Isbn.parse(isbn.orEmpty())
                            ?: form.book?.isbn
                            ?: nl.zalvoto.spinebound.shared.Isbn("UNKNOWN"),
                    )
                } finally {
                    // Runs even when the add throws, so the buttons enable again.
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
                    onWished(
                        app.wishForBook(
                            title = form.title,
                            author = form.author,
                            format = format,
                            coverUrl = form.cover,
                            ownerIds = selectedIds,
                        ),
                        form.book?.isbn ?: nl.zalvoto.spinebound.shared.Isbn("UNKNOWN"),
                    )
                } finally {
                    // Runs even when the wish throws, so the buttons enable again.
                    saving = false
                }
            }
        },
    )
}
