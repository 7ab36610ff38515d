/*
 * Shows how books are removed, archived and deleted. RemoveBookDialog collects a removal reason
 * and note and hands them to the caller. DeleteForeverDialog asks for confirmation before a
 * permanent delete and waits for a DeleteImpact before it allows the delete. ArchiveScreen lists
 * archived copies and keeps two linked pieces of state. Setting confirmDelete opens the delete
 * dialog and starts a fetch of deleteImpact, and both are cleared together when the dialog is
 * confirmed or dismissed. Restores and deletes run in coroutines tied to the screen's composition.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.DeleteImpact
import nl.zalvoto.spinebound.shared.RemovalReason
import nl.zalvoto.spinebound.shared.ShelfItem

/** Friendly labels for [RemovalReason], short and in plain words. */
fun reasonLabel(reason: RemovalReason): String = when (reason) {
    // As an expression over the enum, this when must cover every entry, so a new RemovalReason
    // won't compile until it has a label here.
    RemovalReason.SOLD -> "Sold"
    RemovalReason.GIVEN_AWAY -> "Given away"
    RemovalReason.LENT_NOT_RETURNED -> "Lent and not returned"
    RemovalReason.LOST -> "Lost"
    RemovalReason.DAMAGED -> "Damaged"
    RemovalReason.DUPLICATE -> "Duplicate"
    RemovalReason.OTHER -> "Other"
}

/**
 * Converts epoch millis to a day, month and year in the device's default zone. The same instant
 * can therefore show as a different day on devices set to different zones.
 */
private fun dayLabel(millis: Long): String {
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(millis).atZone(zone).format(englishDate("d MMM yyyy"))
}

/**
 * Asks why a book is being removed before archiving it: a reason is picked
 * and an optional note can be added. Permanent deletion is offered as well.
 */
@Composable
fun RemoveBookDialog(
    title: String,
    onArchive: (RemovalReason, String) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    heading: String = "Remove \u201c$title\u201d",
) {
    // The reason starts at SOLD, so Remove always has a reason to pass. The note stays an empty
    // string if nothing is typed.
    var selectedReason by remember { mutableStateOf(RemovalReason.SOLD) }
    var note by remember { mutableStateOf("") }

    // The dialog has no visibility state of its own. Remove, Cancel and an outside tap only call
    // back, and the caller must drop the dialog from composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onArchive(selectedReason, note) }) { Text("Remove") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(heading) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "It leaves the shelf and the counts. Reading history, ratings and " +
                        "notes stay. You can restore it from Removed books.",
                    color = Night.secondary,
                )
                // There is one chip per enum entry, in declaration order. Each chip compares
                // against the single selectedReason, so exactly one chip shows as selected.
                ChipFlowRow {
                    RemovalReason.entries.forEach { reason ->
                        SpineChip(
                            label = reasonLabel(reason),
                            selected = selectedReason == reason,
                            onClick = { selectedReason = reason },
                        )
                    }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Note, optional") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // This calls onDelete with no arguments, so the reason and note chosen above are
                // not passed on.
                TextButton(onClick = onDelete) { Text("Delete permanently") }
            }
        },
        containerColor = Night.dusk,
    )
}

/**
 * Confirms permanent deletion. The confirm button stays disabled until the
 * impact is known, and the text tells whether the whole book or only this
 * copy is deleted.
 */
@Composable
fun DeleteForeverDialog(
    title: String,
    impact: DeleteImpact?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm stays disabled while impact is null, so onConfirm can only fire after the check has
    // produced a result.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = impact != null) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Delete \u201c$title\u201d permanently?") },
        text = {
            when {
                impact == null -> Text("Checking…")
                // Impact is a parameter, so it is smart-cast to non-null after the first branch.
                // When workGoes is false, kept is joined with " and ": for example, ["x", "y"]
                // becomes "because of x and y".
                impact.workGoes -> Text(
                    "The copy, the book's details, genres, tags and your notes are " +
                        "deleted. This can't be undone.",
                )
                else -> Text(
                    "Only this copy is deleted. The book stays because of " +
                        impact.kept.joinToString(" and ") +
                        "; nobody else's history or notes are touched. This can't be undone.",
                )
            }
        },
        containerColor = Night.dusk,
    )
}

/**
 * Lists removed copies, with Restore and Delete actions for each one. Delete goes through
 * DeleteForeverDialog first.
 */
@Composable
fun ArchiveScreen(app: SpineboundApp, onBack: () -> Unit) {
    val library = app.library
    // The list starts empty, so the first frame shows "Nothing removed." until the flow emits.
    val archived by library.archived.collectAsState(emptyList())
    // When this is non-null, the delete dialog is shown for that item. The item is set by a card's
    // Delete button.
    var confirmDelete by remember { mutableStateOf<ShelfItem?>(null) }
    var deleteImpact by remember { mutableStateOf<DeleteImpact?>(null) }
    val scope = rememberCoroutineScope()

    // The effect is keyed on the copy id, so choosing another copy starts a new impact query.
    // Leaving the dialog cancels the query. Until the result arrives, deleteImpact stays null and
    // the dialog shows "Checking…".
    confirmDelete?.let { item ->
        LaunchedEffect(item.copy.id) { deleteImpact = library.deleteImpact(item.copy.id) }
        DeleteForeverDialog(
            title = item.work.title,
            impact = deleteImpact,
            onConfirm = {
                scope.launch { deleteCopyForever(library, item.copy.id, app) }
                confirmDelete = null
                deleteImpact = null
            },
            onDismiss = { confirmDelete = null; deleteImpact = null },
        )
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The -8dp offset pulls the back button into the 20dp side padding, leaving 12dp from the
        // edge.
        Column(
            Modifier.offset(x = (-8).dp).padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { BackButton(onBack) }
        Text("Removed books", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))

        if (archived.isEmpty()) {
            Text("Nothing removed.", color = Night.muted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by copy id keeps each card's identity when entries are restored or
                // deleted from the list.
                items(archived, key = { it.copy.id }) { item ->
                    Card(shape = SpineboundShapes.medium, colors = CardCols) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.work.title, style = MaterialTheme.typography.titleMedium)
                            // Both parts are optional, and listOfNotNull drops the missing ones.
                            // With a reason and a day, the line reads "Sold · since" followed by
                            // the day. With only the day, it reads "since" and the day. With
                            // neither, an empty Text line is still shown.
                            val since = item.copy.removedAt?.let(::dayLabel)
                            val why = item.copy.removedReason?.let(::reasonLabel)
                            Text(
                                listOfNotNull(why, since?.let { "since $it" }).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = Night.muted,
                            )
                            // Notes that are null, empty or only whitespace show nothing.
                            item.copy.removedNote?.takeIf { it.isNotBlank() }?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Night.muted,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Restore only launches the library call. No local state changes
                                // here, so the card stays until the archived list emits without
                                // it.
                                TextButton(onClick = {
                                    scope.launch { library.restore(item.copy.id) }
                                }) { Text("Restore") }
                                // This only sets confirmDelete, and the dialog block above does
                                // the rest.
                                TextButton(onClick = { confirmDelete = item }) { Text("Delete", color = Night.error) }
                            }
                        }
                    }
                }
            }
        }
    }
}
