/*
 * Compose screens for managing shelves and for picking a shelf to send books to, all reading their
 * data from `Library` flows. `ShelvesScreen` copies the collected shelves into a local `ordered`
 * list. Long-press drags reorder that list live, and the final id order is written back with
 * `reorderShelves` when the drag ends. Setting `editing` to a shelf opens `ShelfEditSheet`; an
 * empty id marks a shelf that is still to be created. `ShelfPickerSheet` either reports the first
 * tap at once or holds a selection until its action button commits it, and both sheets check typed
 * names with `shelfNameError`.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf
import nl.zalvoto.spinebound.shared.isManualShelf

/**
 * Path strings handed to `StrokeIcon`; the grip is drawn in the drag handle at the start of each
 * stored shelf row.
 */
private val gripIcon = listOf("M5 9h14M5 15h14")
private val pencilIcon =
    listOf("M4 20h4L19 9l-4-4L4 16zM13 7l4 4")

/**
 * Offered as chips in the edit sheet; tapping one replaces whatever name is typed, and the chip
 * shows as selected while the trimmed name matches it ignoring case.
 */
private val quickNames = listOf("Living room", "Bedroom", "Study", "Attic", "Bookcase A")

/**
 * Shared by `ShelfRow` and the drag handle. The drag code converts it to pixels to decide when a
 * dragged row has moved one slot.
 */
internal val rowHeight = 56.dp

/**
 * Only exactly 1 is singular, so 0 gives "0 books".
 */
fun booksLabel(count: Int) = if (count == 1) "1 book" else "$count books"

/** Shared shelf-name rules for the create/rename editor and the move picker. */
internal fun shelfNameError(name: String, shelves: List<Shelf>, exceptId: String?): String? {
    if (name.isBlank()) return null // Save is disabled anyway for a blank name.
    // Only the candidate is trimmed, the comparison ignores case, and the shelf with `exceptId` is
    // skipped so a rename may keep its own name. For example, " study " is rejected when another
    // shelf is called "Study". With `exceptId` null, every shelf counts.
    return if (shelves.any { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) })
        "There is already a shelf with that name." else null
}

@Composable
fun ShelvesScreen(
    library: Library,
    manualOrdering: Boolean,
    onBack: () -> Unit,
    onOpenShelf: (String?) -> Unit,
) {
    val shelves by library.shelves.collectAsState(initial = emptyList())
    // Counts are keyed by shelf id, with the null key holding copies on no shelf; a missing key is
    // shown as 0 below.
    val counts by library.shelfCounts.collectAsState(initial = emptyMap())
    var editing by remember { mutableStateOf<Shelf?>(null) } // null = closed, else {id,name} (id "" = new)

    // Drag-to-reorder state: the ordered list while dragging, the row being dragged,
    // its accumulated vertical drag.
    var ordered by remember { mutableStateOf(shelves) }
    // Each new emission of `shelves` replaces the local order. A saved reorder comes back through
    // here, and an emission during a drag discards the uncommitted moves.
    LaunchedEffect(shelves) { ordered = shelves }
    var dragId by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Drag offsets arrive in pixels, so the row height is converted once per composition with the
    // current density.
    val rowPx = with(LocalDensity.current) { rowHeight.toPx() }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        BackButton(onBack)
        Text("Shelves", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(vertical = 8.dp))
        Text("The places your books stand. Drag to reorder; a shelf belongs to a copy, not to the book.",
            color = Night.muted)

        Column(Modifier.padding(vertical = 16.dp)) {
            // Iterating `ordered` rather than `shelves` lets rows jump to their new slots during
            // the drag, before anything is saved.
            ordered.forEach { s ->
                key(s.id) {
                    // Only the dragged row is raised above its neighbours and shifted by
                    // `dragOffset`; the others sit at their laid-out positions.
                    val dragging = dragId == s.id
                    ShelfRow(
                        name = s.name,
                        count = counts[s.id] ?: 0,
                        onClick = { onOpenShelf(s.id) },
                        modifier = Modifier
                            .zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer { translationY = if (dragging) dragOffset else 0f },
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(width = 44.dp, height = rowHeight)
                                    .semantics { contentDescription = "Reorder ${s.name}" }
                                    .pointerInput(s.id) {
                                        // The drag only begins after a long press, and
                                        // `pointerInput` is keyed on the shelf id so the detector
                                        // restarts if the row's shelf changes.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = { dragId = s.id; dragOffset = 0f },
                                            onDrag = { change, amount ->
                                                change.consume()
                                                dragOffset += amount.y
                                                // Swap with a neighbour once the drag passes half a row.
                                                val from = ordered.indexOfFirst { it.id == dragId }
                                                if (from >= 0) {
                                                    // `step` is the drag measured in rows. With `rowPx`
                                                    // 150 and `dragOffset` 80, `step` is about 0.53, so
                                                    // the row moves down one slot.
                                                    val step = dragOffset / rowPx
                                                    val to = when {
                                                        // Moves are clamped at both ends, so dragging past
                                                        // the last or first row makes no swap and only grows
                                                        // the offset.
                                                        step > 0.5f -> minOf(from + 1, ordered.size - 1)
                                                        step < -0.5f -> maxOf(from - 1, 0)
                                                        else -> from
                                                    }
                                                    if (to != from) {
                                                        val next = ordered.toMutableList()
                                                        // `to` is always one away from `from`, so removing
                                                        // and reinserting swaps the row with that neighbour.
                                                        next.add(to, next.removeAt(from))
                                                        ordered = next
                                                        // The moved distance is taken back off the offset,
                                                        // so the row stays under the finger in its new slot.
                                                        // In the example above, 80 becomes -70.
                                                        dragOffset -= (to - from) * rowPx
                                                    }
                                                }
                                            },
                                            onDragEnd = {
                                                val id = dragId
                                                dragId = null
                                                dragOffset = 0f
                                                if (id != null && id in ordered.map { it.id })
                                                    scope.launch {
                                                        // The whole id order is sent, and only if the
                                                        // dragged shelf is still in the list when the drag
                                                        // ends.
                                                        library.reorderShelves(ordered.map { it.id })
                                                    }
                                            },
                                            onDragCancel = { dragId = null; dragOffset = 0f },
                                        )
                                    },
                                contentAlignment = Alignment.CenterStart,
                            ) { StrokeIcon(Night.muted, gripIcon) }
                        },
                        trailing = {
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clickable(role = Role.Button) { editing = s }
                                    .semantics { contentDescription = "Rename ${s.name}" },
                                contentAlignment = Alignment.Center,
                            ) { StrokeIcon(Night.candle, pencilIcon, 18.dp) }
                        },
                    )
                }
            }

            // The implicit shelf: not a stored row, you cannot rename or delete it.
            ShelfRow(
                name = "No shelf",
                count = counts[null] ?: 0,
                onClick = { onOpenShelf(null) },
                nameColor = Night.muted,
                leading = {},
            )
        }

        // An empty id and name is how the sheet and the save path recognise a shelf still to be
        // created.
        PillButton("Add a shelf", Modifier.fillMaxWidth()) { editing = Shelf("", "", 0) }
    }

    // Closing, saving or deleting in the sheet sets `editing` back to null, which removes the
    // sheet.
    editing?.let { shelf ->
        ShelfEditSheet(library, shelf, shelves, counts[shelf.id] ?: 0, manualOrdering) { editing = null }
    }
}

/**
 * One tappable row of name and count, with optional leading and trailing slots and a divider
 * below. The caller's modifier goes on the outer `Column`, so drag translation and z-order move
 * the row and its divider together.
 */
@Composable
private fun ShelfRow(
    name: String,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    nameColor: Color = Night.text,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Column(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .clickable(role = Role.Button, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Text(name, Modifier.weight(1f), color = nameColor, style = MaterialTheme.typography.titleMedium)
            Text(count.toString(), color = Night.muted)
            trailing()
        }
        HorizontalDivider(color = Night.plum)
    }
}

/** Create / rename / delete; existing shelves also get the order toggle when [manualOrdering] is set. */
@Composable
private fun ShelfEditSheet(
    library: Library,
    shelf: Shelf,
    list: List<Shelf>,
    count: Int,
    manualOrdering: Boolean,
    onDismiss: () -> Unit,
) {
    // `ShelvesScreen` marks a new shelf with an empty id, so that is the only test used here.
    val isNew = shelf.id.isEmpty()
    val items by library.shelf.collectAsState(initial = emptyList())
    // Whether the shelf is manually ordered is worked out from the copies currently on it. For a
    // new shelf this filters on the empty id.
    val isManual = isManualShelf(items.filter { it.copy.shelfId == shelf.id })
    var name by remember { mutableStateOf(shelf.name) }
    val scope = rememberCoroutineScope()
    // Passing the shelf's own id lets a rename keep its current name; a new shelf's empty id
    // excludes nothing.
    val error = shelfNameError(name, list, shelf.id)
    // The name is trimmed before saving, and the sheet is only dismissed after the suspend call
    // returns.
    val save: () -> Unit = {
        scope.launch {
            if (isNew) library.createShelf(name.trim())
            else library.renameShelf(shelf.id, name.trim())
            onDismiss()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (isNew) "New shelf" else "Rename shelf", style = MaterialTheme.typography.titleLarge)
            // This gives, for example, "1 book stands here." or "3 books stand here."
            if (!isNew) Text("${booksLabel(count)} stand${if (count == 1) "s" else ""} here.", color = Night.muted)

            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                singleLine = true)

            ChipFlowRow {
                quickNames.forEach { q ->
                    SpineChip(q, name.trim().equals(q, ignoreCase = true), { name = q })
                }
            }

            // The order toggle is shown only for existing shelves, and only when manual ordering
            // is switched on.
            if (!isNew && manualOrdering) {
                Text("Order", style = MaterialTheme.typography.titleSmall, color = Night.text)
                ChipFlowRow {
                    // Tapping the chip already selected still launches the call again.
                    SpineChip("Automatic", !isManual, { scope.launch { library.resetShelfOrder(shelf.id) } })
                    SpineChip("Manual", isManual, {
                        scope.launch {
                            // After switching to manual, one current value of `library.shelf` is
                            // read, and the first copy found on this shelf is placed at position
                            // 0. An empty shelf gets no placement.
                            library.makeShelfManual(shelf.id)
                            library.shelf.first().find { it.copy.shelfId == shelf.id }
                                ?.let { library.placeOnShelf(it.copy.id, shelf.id, 0) }
                        }
                    })
                }
                Text(if (isManual) "Books stand where you drop them on the bookcase."
                     else "Series and number, then author and title.",
                    color = Night.muted, style = MaterialTheme.typography.bodySmall)
            }

            // Save is enabled only for a non-blank name that is not a duplicate, which is why
            // `shelfNameError` can return null for blank input.
            PillButton("Save", Modifier.fillMaxWidth(), enabled = name.isNotBlank() && error == null) {
                save()
            }
            if (!isNew) {
                Text("Deleting the shelf keeps its ${booksLabel(count)} in your library, on No shelf.",
                    color = Night.muted, style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = { scope.launch { library.deleteShelf(shelf.id); onDismiss() } },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Delete shelf", color = Night.candle) }
            }
        }
    }
}

/**
 * The nullable id is wrapped so that choosing "No shelf" (`Pick(null)`) differs from having chosen
 * nothing (`selected` null). As a data class, picks compare by id.
 */
private data class Pick(val shelfId: String?)

private suspend fun createShelfAndPick(choose: (Pick) -> Unit, library: Library, newName: MutableState<String>, creating: MutableState<Boolean>) {
  val shelf = library.createShelf(newName.value)
  choose(Pick(shelf.id))
  creating.value = false
  newName.value = ""
}

/** Choose where books go: an existing shelf (or none) or a new one created inline.
 *  With [actionLabel] == null the first tap resolves it;
 *  otherwise taps select and the action commits the chosen destination. */
@Composable
fun ShelfPickerSheet(
    library: Library,
    title: String,
    note: String,
    initialShelfId: String?,
    actionLabel: String?,
    subtitle: String? = null,
    onPick: (shelfId: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val shelves by library.shelves.collectAsState(initial = emptyList())
    val counts by library.shelfCounts.collectAsState(initial = emptyMap())
    val shelfItems by library.shelf.collectAsState(initial = emptyList())
    // Shelves with at least one placed copy keep a manual order.
    val manualShelfIds = remember(shelfItems) {
        // Recomputed on each emission of `shelfItems`. A shelf counts as manual once any copy on
        // it has a `shelfPos`.
        shelfItems.filter { it.copy.shelfPos != null }.mapNotNull { it.copy.shelfId }.toSet()
    }
    // In immediate mode the initial shelf is shown as selected. With an action, nothing starts
    // selected, so the button stays disabled until a tap.
    var selected by remember { mutableStateOf(if (actionLabel == null) Pick(initialShelfId) else null) }
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The one route for every tap, including a newly created shelf: it either reports straight to
    // `onPick` or only records the choice.
    val choose: (Pick) -> Unit = { p ->
        if (actionLabel == null) {
            onPick(p.shelfId)
        } else {
            selected = p
        }
    }
    // There is no shelf to exclude here, so a new name is checked against every existing shelf.
    val error = shelfNameError(newName, shelves, exceptId = null)

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            subtitle?.let { Text(it, color = Night.muted, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(8.dp))
            for (shelf in shelves) {
                // Selection is matched by `Pick` equality, so a row is marked only when its id
                // equals the selected one.
                PickRow(shelf.name, selected == Pick(shelf.id), counts[shelf.id] ?: 0) {
                    choose(Pick(shelf.id))
                }
            }
            PickRow("No shelf", selected == Pick(null), counts[null] ?: 0) { choose(Pick(null)) }

            // Create a shelf in place.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { creating = !creating },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("New shelf\u2026", Modifier.weight(1f).padding(start = 12.dp), color = Night.candle)
            }
            // Tapping the "New shelf…" row toggles the inline name field open and closed.
            if (creating) {
                OutlinedTextField(
                    newName, { newName = it }, Modifier.fillMaxWidth(),
                    label = { Text("Shelf name") },
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    singleLine = true,
                )
                TextButton(
                    modifier = Modifier.align(Alignment.End),
                    enabled = newName.isNotBlank() && error == null,
                    onClick = {
                        scope.launch {
                            // The field is cleared and closed before the new id goes through
                            // `choose`. In immediate mode, that call reports the new shelf to
                            // `onPick` at once.
                            val id = library.createShelf(newName.trim()).id
                            creating = false
                            newName = ""
                            choose(Pick(id))
                        }
                    },
                ) { Text("Create shelf") }
            }

            // The caller's note is shown in both modes, below the list and any name field.
            Text(note, Modifier.padding(vertical = 8.dp), color = Night.muted,
                style = MaterialTheme.typography.bodyMedium)
            // Where the books end up on the chosen shelf, shown only when an action commits the choice.
            selected?.shelfId?.takeIf { actionLabel != null }?.let { dest ->
                Text(
                    if (dest in manualShelfIds) "They go at the end of this shelf."
                    else "They take their place in series order.",
                    color = Night.muted, style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (actionLabel != null) {
                // The button is disabled until something is selected; a selection of "No shelf"
                // still commits, with a null id.
                PillButton(actionLabel, Modifier.fillMaxWidth(), enabled = selected != null) {
                    selected?.let { onPick(it.shelfId) }
                }
            }
        }
    }
}

/**
 * A radio-style row whose whole area is the click target. The `RadioButton` gets a null `onClick`,
 * so it only draws the state and the row's `Role.RadioButton` click handles input.
 */
@Composable
private fun PickRow(name: String, selected: Boolean, count: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is the indicator; the row is the whole target.
        RadioButton(
            selected = selected, onClick = null,
            modifier = Modifier.padding(horizontal = 12.dp),
            colors = RadioButtonDefaults.colors(selectedColor = Night.candle, unselectedColor = Night.muted),
        )
        // The name takes the remaining width, which keeps the count aligned at the row's end.
        Text(name, Modifier.weight(1f), color = Night.text)
        Text(count.toString(), Modifier.padding(end = 12.dp), color = Night.muted)
    }
}
