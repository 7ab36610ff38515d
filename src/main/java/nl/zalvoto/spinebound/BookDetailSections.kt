/*
 * Composable sections for a book's detail screen: a collapsible synopsis, a log of household
 * notes, outbound search links, a strip of other titles by the first author, and the list of
 * shelved copies. In the notes log, NotesLog collects the note list from the library and keeps in
 * saved state which editor or confirm dialog is open. It hands callbacks to NoteEditor and
 * NoteRow. Writes go through addNote, editNote and deleteNote in a coroutine, and the UI closes
 * the editor at once without waiting for the write. The changed list then arrives through the same
 * notes flow. YourCopies draws one CopyRow per copy, same-edition copies first.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.launch

import nl.zalvoto.spinebound.shared.CopiesOfWork
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.NoteEntry
import nl.zalvoto.spinebound.shared.NoteVisibility
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.effectiveCover
import nl.zalvoto.spinebound.shared.moreByAuthors

/**
 * Path strings handed to StrokeIcon in NoteRow to mark a note as private.
 */
private val lockIcon = listOf("M7 11V8a5 5 0 0 1 10 0v3", "M5 11h14v10H5z")

/**
 * Path strings handed to StrokeIcon in NoteRow to mark a note as visible to the household.
 */
private val householdIcon =
    listOf(
        "M9 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z",
        "M2 21v-1a7 7 0 0 1 14 0v1",
        "M16 3.5a4 4 0 0 1 0 7.5",
        "M22 21v-1a7 7 0 0 0-5-6.7",
    )

/**
 * The expanded flag is saveable and keyed on the text, so it survives recreation and resets to
 * collapsed when a different synopsis is shown. The overflow flag is plain remembered state that
 * the layout callback fills in.
 */
@Composable
fun Synopsis(text: String) {
    // Collapsed by default; only offer More when the 4 lines actually overflow.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    var overflows by remember(text) { mutableStateOf(false) }
    SelectionContainer {
        // The overflow flag is only updated while collapsed, because the unlimited expanded layout
        // would report no overflow and hide the Less button's reason to exist.
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 23.sp),
            color = Night.secondary,
            maxLines = if (expanded) Int.MAX_VALUE else 4,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
    }
    // A six-line synopsis overflows at four lines, so More appears and then turns into Less. A
    // three-line synopsis never gets a button.
    if (overflows || expanded) {
        TextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Less" else "More", color = Night.candle)
        }
    }
}

/**
 * Converts epoch milliseconds to the device's time zone and prints day, abbreviated month and
 * four-digit year in English.
 */
private fun noteDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(englishDate("d MMM yyyy"))

/**
 * Notes on this book: add a note, or edit / change visibility / delete your own. The visibility
 * icon shows who can see it (lock = only you, people = household); a new note starts as
 * "Household".
 */
@Composable
fun NotesLog(library: Library, workId: String, me: Member, members: List<Member>) {
    // The flow is keyed on the book and the current member, so opening another book or switching
    // member subscribes anew. Until the first emission the list is empty, so the empty-state hint
    // can show briefly.
    val notes by remember(workId, me.id) { library.notes(workId, me.id) }.collectAsState(emptyList())
    var adding by rememberSaveable { mutableStateOf(false) }
    // Only one note id is held, so at most one existing note is in edit mode at a time.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingDelete by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Deleting a note is hard to undo, so it's gated behind a confirm.
    pendingDelete?.let { noteId ->
        ConfirmRemoveDialog(
            title = "Delete this note?",
            text = "It's removed for everyone who can see it.",
            confirmText = "Delete",
            onConfirm = {
                scope.launch { deleteNote(library, noteId, me) }
                editingId = null
            },
            onDismiss = { pendingDelete = null },
        )
    }

    // Closes the add editor right away. The new note shows up only when the notes flow emits it,
    // and a failed write leaves no trace here.
    fun save(text: String, visibility: NoteVisibility) {
        scope.launch { addNote(library, workId, me, text, visibility) }
        adding = false
    }

    // A fresh note starts blank and visible to the household.
    if (adding) {
        NoteEditor(
            initialText = "",
            initialVisibility = NoteVisibility.HOUSEHOLD,
            onSave = { t, v -> save(t, v) },
            onCancel = { adding = false },
        )
    } else {
        // The Add note button and the add editor replace each other, so only one is on screen.
        PillOutlinedButton("Add note", onClick = { adding = true }, modifier = Modifier.fillMaxWidth())
    }

    // The hint appears only when there are no notes and no add editor is open.
    if (notes.isEmpty() && !adding) {
        Text(
            "A quote, a thought, who recommended it…",
            color = Night.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Each note is preceded by a divider. The note whose id matches editingId is swapped for an
    // editor, and Delete is reachable only from that editor, routed through the confirm dialog via
    // pendingDelete.
    notes.forEach { note ->
        HorizontalDivider(color = Night.plum)
        if (note.id == editingId) {
            NoteEditor(
                initialText = note.text,
                initialVisibility = note.visibility,
                onSave = { t, v ->
                    scope.launch { editNote(library, note, me, t, v) }
                    editingId = null
                },
                onCancel = { editingId = null },
                onDelete = { pendingDelete = note.id },
            )
        } else {
            // If the writer isn't in the members list, the lookup gives null and the row shows
            // "Someone" without an avatar. Only the current member's notes get an Edit button.
            NoteRow(
                note = note,
                member = members.find { it.id == note.memberId },
                isMine = note.memberId == me.id,
                onEdit = { editingId = note.id },
            )
        }
    }
}

@Composable
private fun NoteRow(note: NoteEntry, member: Member?, isMine: Boolean, onEdit: () -> Unit) {
    // Any visibility other than PRIVATE is shown with the household icon and label.
    val isPrivate = note.visibility == NoteVisibility.PRIVATE
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (member != null) {
                // Attribute the note to the household member who wrote it.
                Avatar(member, 28.dp)
            }
            Column(Modifier.weight(1f)) {
                Text(member?.name ?: "Someone", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(noteDate(note.createdAt), color = Night.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Screen readers announce the visibility as "Only me" / "Household".
            Row(
                Modifier.semantics { contentDescription = if (isPrivate) "Only me" else "Household" },
                verticalAlignment = Alignment.Top,
            ) {
                StrokeIcon(Night.muted, if (isPrivate) lockIcon else householdIcon, 18.dp)
            }
            if (isMine) TextButton(onClick = onEdit) { Text("Edit") }
        }
        Text(note.text, color = Night.text, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun NoteEditor(
    initialText: String,
    initialVisibility: NoteVisibility,
    onSave: (String, NoteVisibility) -> Unit,
    onCancel: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // These states take the initial values only on first composition. Later changes to the initial
    // values don't reset text the user has typed.
    var text by rememberSaveable { mutableStateOf(initialText) }
    var visibility by rememberSaveable { mutableStateOf(initialVisibility) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Write a note") },
            singleLine = false,
            minLines = 3,
        )
        // Who can see the note: the household or only the writer.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SpineChip("Household", visibility == NoteVisibility.HOUSEHOLD, { visibility = NoteVisibility.HOUSEHOLD })
            SpineChip("Only me", visibility == NoteVisibility.PRIVATE, { visibility = NoteVisibility.PRIVATE })
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Delete is offered only when a callback is passed, which NotesLog does only for an
            // existing note.
            onDelete?.let { TextButton(onClick = it) { Text("Delete") } }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text("Cancel") }
            // Blank text can be saved only when editing an existing note, since that editor always
            // has onDelete. The add editor, which has none, keeps Save disabled until something
            // non-blank is typed.
            TextButton(
                onClick = { onSave(text, visibility) },
                enabled = text.isNotBlank() || onDelete != null,
            ) { Text("Save") }
        }
    }
}

/**
 * Links out to Goodreads and Hardcover searches for this book: by ISBN when known, else by
 * title and first author.
 */
@Composable
fun Elsewhere(work: Work) {
    val uriHandler = LocalUriHandler.current
    // The query uses the ISBN-13 when present, otherwise the title followed by at most the first
    // author. It is form-encoded as UTF-8, so the title "Dune" by "Frank Herbert" becomes
    // Dune+Frank+Herbert. With no authors it is just the encoded title.
    val query = URLEncoder.encode(
        work.isbn13 ?: (listOf(work.title) + work.authors.take(1)).joinToString(" "),
        "UTF-8",
    )
    ActionRow {
        PillOutlinedButton("Goodreads", modifier = Modifier.weight(1f), onClick = { uriHandler.openUri("https://www.goodreads.com/search?q=$query") })
        PillOutlinedButton("Hardcover", modifier = Modifier.weight(1f), onClick = { uriHandler.openUri("https://hardcover.app/search?q=$query") })
    }
}

/**
 * Other titles in the library by this work's first author; hidden when there are none.
 */
@Composable
fun MoreByAuthor(library: Library, work: Work, onOpenBook: (String) -> Unit) {
    // Browse data is null until its first emission, so the list is empty then and the section
    // stays hidden.
    val browse by library.browse.collectAsState(initial = null)
    // Recompute only when the catalogue or this title changes, not on every recomposition.
    val works = remember(browse, work) { browse?.let { moreByAuthors(it, work) } } ?: emptyList()
    // The remember call comes before these early returns, so the remembered slot is created on
    // every composition whether or not the section draws.
    val author = work.authors.firstOrNull() ?: return
    if (works.isEmpty()) return
    BookSection("More by $author") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by work id so they keep their identity across list updates. A tap
            // opens the shelved copy's id, not the work's id.
            items(works, key = { it.work.id }) { item ->
                val w = item.work
                val cover = item.copy.effectiveCover(w)
                Column(Modifier.width(90.dp).clickable { onOpenBook(item.copy.id) }) {
                    Cover(cover.url, w.title, w.authors.joinToString(), 90.dp, 135.dp, cover.hash, item.copy.format)
                    Text(w.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Every shelved copy of this work: copies of the same edition, then other editions. The copy
 * currently open is listed too, labelled "This copy".
 */
@Composable
fun YourCopies(copies: CopiesOfWork, currentId: String, onOpen: (String) -> Unit) {
    // The count in the heading covers all copies, including the one currently open.
    BookSection("Your copies (${copies.size})") {
        copies.same.forEach { CopyRow(it, currentId, onOpen) }
        if (copies.others.isNotEmpty()) {
            Text("Other editions", color = Night.muted, style = MaterialTheme.typography.labelMedium)
            copies.others.forEach { CopyRow(it, currentId, onOpen) }
        }
    }
}

@Composable
private fun CopyRow(item: ShelfItem, currentId: String, onOpen: (String) -> Unit) {
    val isCurrent = item.copy.id == currentId
    val w = item.work
    // The copy's own ISBN and publisher win over the work's. Each line drops missing parts before
    // joining with " · ". For example, a copy with no platform, no publisher of its own and a work
    // year of 1965 gives its format label, the work's publisher and 1965.
    val isbn = item.copy.isbn13 ?: w.isbn13
    // Format, platform, publisher and year, skipping whatever is missing.
    val line1 = listOfNotNull(
        item.copy.format.label,
        item.copy.platform,
        item.copy.publisher ?: w.publisher,
        w.year?.toString(),
    ).joinToString(" · ")
    // ISBN and owners, dropped when absent rather than printed as "N/A".
    val line2 = listOfNotNull(
        isbn?.let { "ISBN $it" },
        item.owners.joinToString { it.name }.ifEmpty { null },
    ).joinToString(" · ")
    // Shown only for copies whose status isn't OWNED.
    val statusLabel = item.copy.status.name
        .lowercase()
        .replaceFirstChar { it.uppercase() }

    // Other copies are one clickable button stop ("Open this copy"); the current copy
    // isn't clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (isCurrent) 2.dp else 1.dp,
                color = if (isCurrent) Night.candle else Night.border,
                shape = RoundedCornerShape(12.dp),
            )
            .then(
                if (isCurrent) Modifier
                else Modifier.clickable(role = Role.Button, onClickLabel = "Open this copy") { onOpen(item.copy.id) },
            )
            .heightIn(min = 48.dp)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover as resolved for this particular copy.
        val cc = item.copy.effectiveCover(w)
        // The cover is drawn at 40 by 60 dp, the same two-to-three ratio as the 90 by 135 dp
        // covers in MoreByAuthor.
        Cover(cc.url, w.title, w.authors.joinToString(), 40.dp, 60.dp, cc.hash, item.copy.format)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(line1, color = Night.text, style = MaterialTheme.typography.bodyMedium)
            // The second line is omitted when both the ISBN and the owners are absent. The first
            // line is always drawn, even if empty.
            if (line2.isNotEmpty()) {
                Text(line2, color = Night.secondary, style = MaterialTheme.typography.bodySmall)
            }
            // The "This copy" label takes priority over the status. The status label is the enum
            // name lowercased with only its first letter capitalised, so underscores in the name
            // stay as they are.
            if (isCurrent) {
                Text("This copy", color = Night.candle, style = MaterialTheme.typography.labelMedium)
            } else if (item.copy.status != CopyStatus.OWNED) {
                Text(statusLabel, color = Night.starlight, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Owner markers are drawn at the end of the row, after the text column takes the remaining
        // width.
        OwnerDots(item.owners, 10.dp)
    }
}
