/*
 * Runs a bulk-edit flow for a list of selected shelf items. A bottom-sheet menu picks one step,
 * and that step's sheet then takes the menu's place. SelectOrganiseSheet holds the current step in
 * remembered state. Each step composable keeps its own picks locally. On confirm, it launches a
 * library helper in a coroutine scope tied to the composition, and that helper receives the
 * caller's moved, owners-changed or done callback. Collections, tags and genres share the
 * BulkSheet shell. The owners step lays out the same chrome inline and gates its options through
 * ownersAllowed. Every sheet is handed onDismiss.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.OwnerChange
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.publisherKey
import nl.zalvoto.spinebound.shared.suggestedCollections
import nl.zalvoto.spinebound.shared.tagKey
import nl.zalvoto.spinebound.shared.tagName

/**
 * "Select & organise": a menu of bulk steps for the selected books. Each step
 * opens its own sheet and acts on every selected row.
 */
@Composable
fun SelectOrganiseSheet(
    library: Library,
    selected: List<ShelfItem>,
    sameBox: Boolean,
    onMoved: (String?) -> Unit,
    onOwnersChanged: () -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the menu rows below assign step, and they only move it forward from MENU. Once a step
    // is chosen, its sheet is the only thing composed here until the caller dismisses or finishes.
    var step by remember { mutableStateOf(Step.MENU) }
    // Collecting starts from an empty list, so until the first emission every copy's shelf shows
    // as "No shelf" in the summary below.
    val shelves by library.shelves.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val books = booksLabel(selected.size)

    // Each branch composes exactly one sheet. Changing step swaps the menu sheet for the step's
    // own sheet instead of stacking them.
    when (step) {
        Step.MENU -> ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                Text("Select & organise", style = MaterialTheme.typography.titleLarge)
                Text(books, color = Night.muted, modifier = Modifier.padding(bottom = 8.dp))

                MenuRow("Move to shelf", null) { step = Step.SHELF }
                MenuRow("Add to collection", null) { step = Step.COLLECTION }
                MenuRow("Add tags", null) { step = Step.TAGS }
                MenuRow("Set genre", "Overrides the automatic genres") { step = Step.GENRE }
                MenuRow("Belongs to", null) { step = Step.OWNERS }
                // The box-set option is offered only when the caller says all selected books came
                // from the same box.
                if (sameBox) {
                    MenuRow("Group as box set…", "These books came in one box") { step = Step.BOX }
                }
            }
        }

        Step.SHELF -> {
            // Builds an id-to-name lookup. A copy whose shelfId is null or not in this list falls
            // back to "No shelf". For example, three copies on a shelf named A and one with no
            // shelf give "A (3), No shelf (1)".
            val shelfNames = shelves.associate { it.id to it.name }
            // Where the selected copies sit now, most common shelf first.
            val now = selected
                .groupingBy { it.copy.shelfId }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .joinToString(", ") { "${shelfNames[it.key] ?: "No shelf"} (${it.value})" }
            // The picked shelf id goes to moveToShelfThenNotify together with onMoved. It is
            // launched in the remembered scope, so the work is cancelled if this composable leaves
            // the composition.
            ShelfPickerSheet(
                library,
                "Move to shelf",
                "The shelf belongs to each copy.",
                null,
                "Move ${if (selected.size == 1) "1 book" else "${selected.size} books"}",
                "Now on: $now",
                { shelfId ->
                    scope.launch { moveToShelfThenNotify(library, selected, shelfId, onMoved) }
                },
                onDismiss,
            )
        }

        // The owners step gets onOwnersChanged rather than onDone, unlike the other bulk steps.
        Step.OWNERS -> OwnersStep(
            library = library,
            selected = selected,
            onOwnersChanged = onOwnersChanged,
            onDismiss = onDismiss,
        )

        Step.COLLECTION -> CollectionStep(
            library = library,
            selected = selected,
            onDone = onDone,
            onDismiss = onDismiss,
        )

        Step.TAGS -> TagsStep(
            library = library,
            selected = selected,
            onDone = onDone,
            onDismiss = onDismiss,
        )

        Step.GENRE -> GenreStep(
            library = library,
            selected = selected,
            onDone = onDone,
            onDismiss = onDismiss,
        )

        // The false argument is passed positionally to GroupBoxSheet along with the selection and
        // both callbacks.
        Step.BOX -> GroupBoxSheet(
            library,
            selected,
            false,
            onDone,
            onDismiss,
        )
    }
}

// ── Shared shell ────────────────────────────────────────────────────────────

/** The sheet chrome every setlist step shares: title, count line, cancel button. */
@Composable
private fun BulkSheet(
    title: String,
    selected: List<ShelfItem>,
    onDismiss: () -> Unit,
    body: @Composable () -> Unit,
) {
    // Scroll is applied before padding, so the padded content scrolls as one column. The Cancel
    // button always calls onDismiss without applying anything.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(booksLabel(selected.size), color = Night.muted)
            body()
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Cancel") }
        }
    }
}

/** One step's entry in the top-level menu: a tappable row with a divider under it. */
@Composable
private fun MenuRow(title: String, subtitle: String? = null, onClick: () -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(role = Role.Button, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all remaining width, which pushes the trailing chevron
            // icon to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Night.muted)
                }
            }
            StrokeIcon(Night.muted, listOf("M9 5l7 7-7 7"), 16.dp)
        }
        HorizontalDivider(color = Night.plum)
    }
}

// ── Collections ─────────────────────────────────────────────────────────────

@Composable
fun CollectionStep(
    library: Library,
    selected: List<ShelfItem>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val collections by library.collections.collectAsState(emptyList())
    var picked by remember { mutableStateOf<String?>(null) }
    var naming by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // One publisher per selected item, in selection order, using editionPublisher's fallback.
    val publishers = selected.map { it.editionPublisher }
    // Suggested publisher lists, minus any list every selected book is already
    // in: adding there would change nothing.
    val suggestions = remember(collections, selected) {
        // A suggestion survives if at least one selected book is not yet in it. For example, if
        // both of two selected books are already in X, X is dropped. If only one is, X stays,
        // because adding still changes the other book. The list is recomputed only when
        // collections or selected change.
        suggestedCollections(collections, publishers).filter { c ->
            selected.any { item -> item.collections.none { it.collectionId == c.id } }
        }
    }
    // Runs again whenever the suggestions change, but it fills picked only while nothing is
    // chosen. A user's pick is never overwritten. With no suggestions, picked stays null and the
    // Add button stays disabled.
    LaunchedEffect(suggestions) {
        if (picked == null) picked = suggestions.firstOrNull()?.id
    }
    // Only seed a new list's publisher when every selected book agrees.
    val inheritFrom = publishers
        .distinctBy { publisherKey(it) }
        .singleOrNull()

    if (naming) {
        CollectionNameDialog(
            "New collection",
            collections,
            { name, publisher ->
                scope.launch { picked = library.createCollection(name, publisher).id }
                naming = false
            },
            { naming = false },
            inheritFromPublisher = inheritFrom,
        )
    }

    BulkSheet("Add to collection", selected, onDismiss) {
        if (suggestions.isNotEmpty()) {
            // Suggestions sit in their own highlighted box.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.card))
                    .background(Night.candle.copy(alpha = 0.1f))
                    .border(1.dp, Night.candle.copy(alpha = 0.5f), RoundedCornerShape(Radius.card))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Suggested", style = MaterialTheme.typography.labelLarge, color = Night.candle)
                // The header names the first suggestion's publisher only.
                Text(
                    "Same publisher: ${suggestions.first().publisher}.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.secondary,
                )
                ChipFlowRow {
                    suggestions.forEach { c ->
                        SpineChip(c.name, picked == c.id, { picked = c.id })
                    }
                }
            }
            Text("Your collections", style = MaterialTheme.typography.labelLarge, color = Night.secondary)
        }
        ChipFlowRow {
            // Collections already shown as suggestions are left out here, matched by equality of
            // the collection values, so no collection gets two chips.
            collections.filterNot { it in suggestions }.forEach { c ->
                SpineChip(c.name, picked == c.id, { picked = c.id })
            }
            SpineChip("New collection", selected = false, onClick = { naming = true }, leading = { Text("+") })
        }
        Text(
            "Added at the end of the collection. Publisher lines sort by title; your own lists keep your order.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted,
        )
        PillButton(
            "Add ${booksLabel(selected.size)}",
            Modifier.fillMaxWidth(),
            picked != null,
        ) {
            // picked is a delegated state property and cannot be smart-cast, so it is read once
            // into a local value. The button is disabled while picked is null anyway.
            val collectionId = picked ?: return@PillButton
            scope.launch { addToCollectionThenDone(library, collectionId, selected, onDone) }
        }
    }
}

// ── Tags ────────────────────────────────────────────────────────────────────

@Composable
private fun TagsStep(
    library: Library,
    selected: List<ShelfItem>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val tags by library.tags.collectAsState(emptyList())
    var picked by remember { mutableStateOf<List<String>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // tagName returns null for unusable input, and such input is not added. A tag whose tagKey
    // matches one already picked is also skipped. The query field is cleared in every case,
    // accepted or not.
    fun addTag(name: String) {
        val clean = tagName(name)
        if (clean != null && picked.none { tagKey(it) == tagKey(clean) }) picked = picked + clean
        query = ""
    }

    BulkSheet("Add tags", selected, onDismiss) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("New tag") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addTag(query) }),
        )
        // Existing tags not yet picked, narrowed to those whose key starts with the normalised
        // query when something is typed. At most 12 are shown.
        val matches = tags
            .filter { it.key !in picked.map(::tagKey) }
            .filter { query.isBlank() || it.key.startsWith(tagKey(query)) }
            .take(12)
        ChipFlowRow {
            // Picked tags show as selected chips, and tapping one removes it from the list.
            picked.forEach { tag ->
                SpineChip(
                    label = "$tag  ✕",
                    selected = true,
                    onClick = { picked = picked - tag },
                )
            }
            matches.forEach { tag ->
                SpineChip(tag.name, selected = false, onClick = { addTag(tag.name) })
            }
            // A chip for creating the typed tag appears only when its normalised key matches no
            // existing tag exactly. An existing tag with that key already appears among the
            // matches instead.
            tagName(query)?.takeIf { n -> tags.none { it.key == tagKey(n) } }?.let { n ->
                SpineChip("Add “$n”", selected = false, onClick = { addTag(n) })
            }
        }
        // Enabled when something is picked or the field holds text that tagName accepts, even if
        // Done was never pressed.
        PillButton(
            "Tag ${booksLabel(selected.size)}",
            Modifier.fillMaxWidth(),
            picked.isNotEmpty() || tagName(query) != null,
        ) {
            // Text still in the field is added as a final tag, so typing a tag and pressing the
            // button tags the books without first submitting it.
            val final = picked + listOfNotNull(tagName(query))
            scope.launch { addTagsThenDone(library, selected, final, onDone) }
        }
    }
}

// ── Genres ──────────────────────────────────────────────────────────────────

@Composable
private fun GenreStep(
    library: Library,
    selected: List<ShelfItem>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Genres are kept in tap order, and the first in the list is the main one.
    var picked by remember { mutableStateOf<List<Genre>>(emptyList()) }
    val scope = rememberCoroutineScope()
    BulkSheet("Set genre", selected, onDismiss) {
        ChipFlowRow {
            Genre.entries.forEach { genre ->
                val checked = genre in picked
                SpineChip(
                    label = genre.label,
                    selected = checked,
                    onClick = {
                        picked = if (checked) picked - genre else picked + genre
                    },
                    enabled = checked || picked.size < 3,
                )
            }
        }
        Text(
            "Up to 3, the first is the main one. Replaces the genres of every selected book; automatic data won't change them again.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted,
        )
        PillButton("Set for ${booksLabel(selected.size)}", Modifier.fillMaxWidth(), picked.isNotEmpty()) {
            // The current list goes to setGenresThenDone in tap order, so its order decides which
            // genre is the main one.
            scope.launch { setGenresThenDone(library, selected, onDone, picked) }
        }
    }
}

// ── Owners ──────────────────────────────────────────────────────────────────

@Composable
private fun OwnersStep(
    library: Library,
    selected: List<ShelfItem>,
    onOwnersChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val members by library.members.collectAsState(emptyList())
    // Starts empty: no member is preselected.
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Adding to current owners is the default mode.
    var change by remember { mutableStateOf(OwnerChange.ADD) }
    val scope = rememberCoroutineScope()
    // This repeats the BulkSheet layout inline instead of using the shared shell.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Belongs to", style = MaterialTheme.typography.titleLarge)
            Text(booksLabel(selected.size), color = Night.muted)
            // Each member chip carries that member's owner dot.
            ChipFlowRow {
                members.forEach { member ->
                    SpineChip(
                        label = member.name,
                        selected = member.id in picked,
                        onClick = {
                            picked = if (member.id in picked) picked - member.id else picked + member.id
                        },
                        leading = { OwnerDots(listOf(member), 10.dp) },
                    )
                }
            }
            ChipFlowRow {
                listOf(
                    OwnerChange.REPLACE to "Replace",
                    OwnerChange.ADD to "Add to current",
                    OwnerChange.REMOVE to "Remove",
                ).forEach { (kind, label) ->
                    // An option that would leave a copy without an owner is dimmed.
                    SpineChip(
                        label = label,
                        selected = change == kind,
                        onClick = { change = kind },
                        important = true,
                        enabled = picked.isEmpty() ||
                            ownersAllowed(selected, picked, kind) || change == kind,
                    )
                }
            }
            Text(
                "Every copy keeps at least one owner.",
                style = MaterialTheme.typography.bodyMedium,
                color = Night.muted,
            )
            // This is false whenever no member is picked, because ownersAllowed rejects an empty
            // pick.
            val canApply = ownersAllowed(selected, picked, change)
            PillButton("Apply to ${booksLabel(selected.size)}", Modifier.fillMaxWidth(), canApply) {
                // Sends the mode and the picked member ids to setOwnersThenDone, which receives
                // onOwnersChanged as its callback.
                scope.launch { setOwnersThenDone(library, selected, onOwnersChanged, change, picked) }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Cancel") }
        }
    }
}

/** True when [change] with [picked] leaves every selected copy an owner. */
private fun ownersAllowed(selected: List<ShelfItem>, picked: Set<String>, change: OwnerChange): Boolean {
    // With no member picked, no change is allowed. Past this check, an empty selection passes,
    // because all over an empty list is true.
    if (picked.isEmpty()) return false
    // For each copy, change.apply takes that copy's current owner ids and the picked ids and
    // returns a set. The change is allowed only if that set is non-empty for every copy.
    return selected.all { item ->
        change.apply(item.owners.map { it.id }.toSet(), picked).isNotEmpty()
    }
}

/** The works a selection covers, deduplicated. */
internal fun List<ShelfItem>.workIds(): List<String> = map { it.work.id }.distinct()

/** The publisher of this edition: the copy's own, else the work's; empty when neither is known. */
private val ShelfItem.editionPublisher: String get() = copy.publisher ?: work.publisher.orEmpty()
