/*
 * Shows the household's readers from the library's flows and lets the user edit, add, merge or
 * delete them through dialogs. Three nullable Member holders choose which dialog is open: tapping
 * a row fills editing, and the edit dialog hands over to the merge or delete dialog by clearing
 * editing before setting merging or deleting, so only one dialog shows at a time. Saves, merges
 * and deletes run in the screen's coroutine scope. A failed merge or delete leaves its exception
 * message in readerError, shown under the introduction. Which actions are offered follows from the
 * sync status, the local reader and the device claims.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/// The household's readers: rename them, change their colour, merge a duplicate
/// into another reader or delete one who owns nothing.
@Composable
fun ReadersScreen(
    app: SpineboundApp,
    onBack: () -> Unit,
) {
    // Until each flow emits, members is empty, localMember is null and deviceClaims is empty. With
    // no members yet, canMerge is false.
    val library = app.library
    val members by library.members.collectAsState(initial = emptyList())
    val localMember by library.localMember.collectAsState(initial = null)
    val deviceClaims by library.deviceClaims.collectAsState(initial = emptyMap())
    val sync by app.sync.status.collectAsState()
    // A Member whose id is empty stands for a reader not yet saved. The dialogs use this to tell
    // adding apart from editing.
    var editing by remember { mutableStateOf<Member?>(null) }
    var merging by remember { mutableStateOf<Member?>(null) }
    var deleting by remember { mutableStateOf<Member?>(null) }
    // Holds the message of the last failed merge or delete. The next merge or delete that succeeds
    // sets it back to null. An exception without a message also leaves it null.
    var readerError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A device connected to a shared library it doesn't own can only rename
    // readers and change their colour.
    val canManage = !(sync.connected && !sync.owner)
    // Merging needs a second reader and, when connected, access to the shared
    // library's readers.
    val canMerge = canManage && members.size > 1 && (!sync.connected || sync.readers)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        BackButton(onBack)
        Text("Readers", style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(vertical = 8.dp))
        Text(
            if (canManage) {
                "Everyone who reads from this shelf. Tap a reader to change their name or colour, " +
                    "merge a duplicate or delete one."
            } else {
                "Everyone who reads from this shelf. Tap a reader to change their name or colour. " +
                    "The owner of the shared library can merge or delete readers."
            },
            color = Night.muted)
        // The error stays on screen until a later merge or delete replaces or clears it.
        readerError?.let { error ->
            Text(error, color = Night.error, modifier = Modifier.padding(top = 8.dp))
        }

        Column(
            modifier = Modifier.padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One tappable row per reader, in the order the members flow emits them. Tapping a row
            // opens ReaderDialog on that member.
            for (member in members) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { editing = member }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    OwnerDots(listOf(member), dotSize = 18.dp)
                    Text(member.name, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        PillButton("Add a reader", Modifier.fillMaxWidth()) {
            // The empty id and name mark this as a new reader, so ReaderDialog is titled "New
            // reader" and neither merge nor delete is offered. For example, if the first two
            // palette colours are taken, the new reader starts on the third.
            editing = Member("", "", nextFreeColor(members))
        }
    }

    editing?.let { member ->
        // Merging is offered only for a saved reader.
        val canMergeThis = member.id.isNotEmpty() && canMerge
        // Deleting is offered only for a saved reader that isn't this phone's own
        // and that no phone of the household claims.
        val canDeleteThis = canManage &&
            member.id.isNotEmpty() && member.id != localMember?.id &&
                member.id !in deviceClaims.values
        // Passing null for onMerge or onDelete hides that button in the dialog. On save, the
        // dialog closes at once, without waiting for saveMember. saveMember receives both the
        // original and the edited member.
        ReaderDialog(
            member = member,
            onDismiss = { editing = null },
            onSave = { updated ->
                scope.launch { saveMember(library, member, updated) }
                editing = null
            },
            onMerge = if (canMergeThis) {
                { editing = null; merging = member }
            } else null,
            onDelete = if (canDeleteThis) {
                { editing = null; deleting = member }
            } else null,
        )
    }

    // The source is taken out of the candidate list, so a reader can't be merged into itself.
    merging?.let { source ->
        MergeDialog(
            member = source,
            list = members - source,
            onDismiss = { merging = null },
            onMerge = { into ->
                merging = null
                scope.launch {
                    // The chosen reader's id comes first and the reader being removed second.
                    // runCatching turns a thrown exception into its message, and a success into
                    // null.
                    readerError = runCatching { library.mergeMembers(into.id, source.id) }
                        .exceptionOrNull()?.message
                }
            },
        )
    }

    deleting?.let { target ->
        DeleteReaderDialog(
            library = library,
            member = target,
            onDismiss = { deleting = null },
            onDelete = {
                deleting = null
                scope.launch {
                    // Same error handling as merge: a failure shows its message, and success
                    // clears any earlier error.
                    readerError = runCatching { library.deleteMember(target.id) }
                        .exceptionOrNull()?.message
                }
            },
        )
    }
}

/// Confirms deleting a reader who owns nothing. Asks the store first whether the
/// reader has any data; only then is deleting offered.
@Composable
private fun DeleteReaderDialog(
    library: Library,
    member: Member,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // Stays null while the check runs. Keying the effect on member.id reruns the check if the
    // dialog is shown for a different reader.
    var hasData by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(member.id) {
        hasData = library.memberHasData(member.id)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Night.dusk,
        title = { Text("Delete ${member.name}?") },
        text = {
            Text(
                when (hasData) {
                    // Three states: null while checking, true when the reader owns data, false
                    // when they can be removed.
                    null -> "Checking…"
                    true -> "${member.name} has books, reading, wishes or notes, so they can't be " +
                        "deleted. Merge them into another reader instead."
                    false -> "${member.name} has nothing of their own yet and is removed on every " +
                        "phone in the household."
                },
                color = Night.text,
            )
        },
        confirmButton = {
            if (hasData == false) {
                // The confirm button exists only once the check returns false. While checking, or
                // when the reader has data, the user can only close the dialog.
                TextButton(onClick = onDelete) { Text("Confirm delete") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // When deleting is refused, the single button acknowledges rather than cancels.
                Text(if (hasData == true) "OK" else "Cancel")
            }
        },
    )
}

/// The first palette colour no reader wears yet, or the first palette colour
/// when every one is taken.
fun nextFreeColor(members: List<Member>): String =
    readerColors.firstOrNull { colour -> members.none { it.color == colour } }
        ?: readerColors.first()

/**
 * Edits a reader's name and colour on local copies and returns them through onSave as member.copy.
 * The id is kept, so a new reader is saved with an empty id. Save is disabled while the name is
 * blank, for example when it is only spaces. Merge and delete buttons appear only for the
 * callbacks the caller passes.
 */
@Composable
private fun ReaderDialog(
    member: Member,
    onDismiss: () -> Unit,
    onSave: (Member) -> Unit,
    onMerge: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Both values are seeded from member when the dialog enters composition. Later changes to the
    // member parameter don't reset them.
    var name by remember { mutableStateOf(member.name) }
    var color by remember { mutableStateOf(member.color) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Night.dusk,
        title = { Text(if (member.id.isEmpty()) "New reader" else "Edit reader") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                Text("Reader colour", color = Night.muted,
                    style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    for (swatch in readerColors) {
                        // Selection compares the colour strings. If the reader's colour isn't in
                        // readerColors, no swatch shows as selected.
                        val isSelected = swatch == color
                        // The outer clip and border draw a 40dp ring. The 6dp padding insets the
                        // second clip and background, so the colour fills a smaller disc inside
                        // the ring.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .border(
                                    width = if (isSelected) 3.dp else 1.dp,
                                    color = if (isSelected) Night.text else Night.outline,
                                    shape = CircleShape,
                                )
                                .padding(6.dp)
                                .clip(CircleShape)
                                .background(parseColor(swatch))
                                .semantics {
                                    // Each swatch is announced by its colour string and its
                                    // selected state, and clicking it acts as a radio button
                                    // within the row.
                                    contentDescription = "Colour $swatch"
                                    this.selected = isSelected
                                }
                                .clickable(role = Role.RadioButton) { color = swatch },
                        )
                    }
                }
                // The row is left out entirely when neither action is allowed, so no empty space
                // is reserved.
                if (onMerge != null || onDelete != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (onMerge != null) {
                            TextButton(onClick = onMerge) { Text("Merge into…") }
                        }
                        if (onDelete != null) {
                            TextButton(onClick = onDelete) { Text("Delete reader") }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(member.copy(name = name, color = color)) },
                enabled = name.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/** Whether two reader names are the same, ignoring case and surrounding space. */
private fun sameReaderName(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

/**
 * Chooses which reader absorbs this one, in two steps. The first step lists the candidates and
 * Next moves on. The second step shows the consequences and Confirm merge calls onMerge with the
 * chosen reader. While checked is false, the list stays visible. If nothing is selected, Next
 * stays disabled.
 */
@Composable
private fun MergeDialog(
    member: Member,
    list: List<Member>,
    onDismiss: () -> Unit,
    onMerge: (Member) -> Unit,
) {
    // Starts on the reader with the same name, if there is one.
    var selected by remember {
        // For example, a source named " anna " preselects a candidate named "Anna". With no such
        // match, nothing is selected.
        mutableStateOf(list.firstOrNull { sameReaderName(it.name, member.name) })
    }
    // Merging can't be undone, so the first button only moves on to a
    // confirmation step.
    var checked by remember { mutableStateOf(false) }
    // Copied into a local val because a delegated var can't be smart-cast. This lets the branches
    // below use target as non-null after the check.
    val target = selected
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Night.dusk,
        title = {
            if (checked && target != null) {
                Text("Merge ${member.name} into ${target.name}?")
            } else {
                Text("Merge ${member.name} into…")
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (checked && target != null) {
                    Text(
                        "Everything of ${member.name} moves to ${target.name}: books they own, " +
                            "reading history and ratings, wishes and notes. ${member.name} is then " +
                            "removed, on every phone in the household. ${target.name} keeps their " +
                            "name and colour. Private notes move too and stay private on the phone " +
                            "that has them. This can't be undone.",
                        color = Night.text,
                    )
                } else {
                    for (candidate in list) {
                        // The candidate whose id matches the current selection is shown as chosen.
                        // Picking another candidate replaces the selection.
                        ReaderChoice(candidate.name, selected?.id == candidate.id, true) {
                            selected = candidate
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (checked && target != null) {
                // The caller clears merging and then merges the source into this target.
                TextButton(onClick = { onMerge(target) }) { Text("Confirm merge") }
            } else {
                // Only moves on to the confirmation step; nothing is merged yet.
                TextButton(onClick = { checked = true }, enabled = target != null) { Text("Next") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
