/*
 * Splits a box set into separate books in the series, letting the user choose and correct each one
 * before a single save. A keyed effect first finds the box's work id and fills any missing box-set
 * data from a lookup. It then asks planBoxSet for volumes and turns them into the rows list.
 * VolumeLine edits a row by handing back a changed copy, which replaces the entry at its index.
 * The chosen, linked and mine lists are recomputed from rows on every recomposition and drive the
 * save check, the button label and the notes. Saving hands the raw state holders to saveBoxSet so
 * it can write saving, titleClash, owners and the series name after composition.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BoxSetVolume
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.planBoxSet

/**
 * Splitting a box set into its books: the planner lists the box's
 * volumes, the user picks which to import, fixes titles and ISBNs,
 * and confirms once. Opened for a fresh box ([boxCopyId] null) or for
 * a box copy already in the library.
 */
@Composable
fun BoxSetScreen(
    app: SpineboundApp,
    box: BookData,
    boxCopyId: String?,
    initialOwners: Set<String>,
    onDone: (importedIds: List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Until the flows emit, members is empty and me is null, so the owner chips and the default
    // owner fill in later.
    val members by app.library.members.collectAsState(emptyList())
    val me by app.library.localMember.collectAsState(null)
    // The MutableState object is kept as well as the delegate because saveBoxSet receives
    // ownersState itself.
    val ownersState = remember { mutableStateOf(initialOwners) }
    var owners by ownersState
    // Runs again each time the local member changes, but only fills an empty owner set, so
    // initialOwners or picks already made are not overwritten.
    LaunchedEffect(me) {
        if (owners.isEmpty()) me?.let { owners = setOf(it.id) }
    }
    // A snapshot list, so replacing an element by index in onChange recomposes the rows; it is
    // remembered once and is not cleared when box changes.
    val rows = remember { mutableStateListOf<VolumeRow>() }
    val seriesNameState = remember { mutableStateOf("") }
    var seriesName by seriesNameState
    var loading by remember { mutableStateOf(true) }
    // These holder objects, rather than plain values, are passed to saveBoxSet so the coroutine
    // can change them and the screen will recompose.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val boxWorkIdState = remember { mutableStateOf<String?>(null) }
    var boxWorkId by boxWorkIdState
    var countText by remember { mutableStateOf("") }
    val titleClashState = remember { mutableStateOf(false) }
    var titleClash by titleClashState

    // keepBox is the effective flag: when box sets are disabled it is false whatever the switch
    // state, which is kept but ignored.
    val enabled = boxSetsEnabled(app)
    var keepBoxSwitch by remember { mutableStateOf(true) }
    val keepBox = enabled && keepBoxSwitch

    val scope = rememberCoroutineScope()
    // Keyed on box, so planning happens once per box and loading stays true until this block
    // reaches its end.
    LaunchedEffect(box) {
        // For a box already in the library, its work id comes from the first value of the item
        // flow; for a fresh box it stays null.
        boxWorkId = boxCopyId?.let { app.library.item(it).first()?.work?.id }
        // The box's own boxSet wins; otherwise the ISBN is looked up, and any result other than
        // Found leaves boxSet null through the safe cast.
        val source = box.copy(
            boxSet = box.boxSet ?: (box.isbn
                ?.let { app.lookup.lookup(it, false) as? LookupResult.Found }
                ?.book?.boxSet),
        )
        val plan = planBoxSet(app.library, app.lookup, source, boxWorkId)
        seriesName = plan.seriesName
        // Every planned volume starts checked, with the planner's title, an empty ISBN field and
        // another set to false.
        rows.addAll(plan.volumes.map { VolumeRow(it, it.book.title, checked = true) })
        loading = false
    }

    // Books already on the shelf always count as chosen; in keep-box
    // mode they are imported again only when another copy is asked for.
    val chosen = rows.filter { it.checked || it.volume.onShelf }
    // Example: A checked and new, B unchecked but on the shelf, C unchecked and new gives chosen A
    // and B, linked B, and mine A, plus B only when keepBox is on and B asks for another copy.
    val linked = chosen.filter { it.volume.onShelf }
    val mine = chosen.filter { !it.volume.onShelf || (keepBox && it.another) }
    // In keep-box mode a save may import nothing new and only frame shelf books; otherwise at
    // least one new import is required. A typed ISBN must parse, but a blank one is allowed, and
    // owners are required only for a fresh box.
    val canSave = !saving && !loading && seriesName.isNotBlank() &&
        (if (keepBox) chosen else mine).isNotEmpty() &&
        chosen.all { it.title.isNotBlank() && (it.isbn.isBlank() || Isbn.parse(it.isbn) != null) } &&
        (boxCopyId != null || owners.isNotEmpty())

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onCancel) {
                Text("Cancel", color = Night.candle)
            }
            Text(
                "Box set",
                color = Night.text,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
        }
        // The scrolling body takes all height left under the header, so the header row stays
        // fixed.
        Column(
            modifier = Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(Gap.group),
        ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Cover(box.coverUrl, box.title, box.authors.joinToString(), 64.dp, 96.dp, box.coverHash)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(box.title, color = Night.text, style = MaterialTheme.typography.titleMedium)
                Text(box.authors.joinToString(), color = Night.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        if (loading) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = Night.candle, strokeWidth = 2.dp, modifier = Modifier.height(24.dp))
                Text(
                    "Finding the books in this box\u2026",
                    color = Night.muted,
                )
            }
        } else {
            // The fresh-box case is tested first, so its text ignores keepBox; the last branch is
            // an existing copy split without keeping the box.
            val footer = when {
                boxCopyId == null -> "Each book becomes its own book in the series, with its own reading and rating."
                keepBox -> "Each book becomes its own book in the series, with the box's owners and shelf."
                else -> "Each book becomes its own book in the series, with the box's owners and shelf. The box set entry goes."
            }
            Text(footer, color = Night.muted, style = MaterialTheme.typography.bodyMedium)

            OutlinedTextField(
                value = seriesName,
                onValueChange = { seriesName = it },
                label = { Text("Series name", color = Night.muted) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Panel(spacing = Gap.item) {
                // The manual entry path shows only while rows is empty, so it goes away as soon as
                // any row is added, by count or by Add a book.
                if (rows.isEmpty()) {
                    // Nothing found: let the user enter the rows by hand.
                    Text(
                        "No source lists the books in this box. Enter how many there are, then type their titles.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Gap.item),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = countText,
                            onValueChange = { countText = it.filter(Char::isDigit).take(2) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            label = { Text("Number of books", color = Night.muted) },
                            modifier = Modifier.weight(1f),
                        )
                        // Blank text counts as 0, which keeps the button disabled; only 2 to 30
                        // enables it.
                        val count = countText.toIntOrNull() ?: 0
                        PillOutlinedButton(
                            text = "Add rows",
                            enabled = count in 2..30,
                            onClick = {
                                for (i in 1..countText.toInt()) {
                                    // Example: count 4 adds rows at positions 1 to 4, each with an
                                    // empty title, the box's authors, no ISBN and the MANUAL
                                    // source, so VolumeLine shows an ISBN field for them.
                                    rows.add(
                                        VolumeRow(
                                            BoxSetVolume(
                                                position = i,
                                                book = BookData(
                                                    title = "",
                                                    authors = box.authors,
                                                    isbn = null,
                                                    source = LookupSource.MANUAL,
                                                ),
                                            ),
                                            title = "",
                                            checked = true,
                                        ),
                                    )
                                }
                            },
                        )
                    }
                }
                // onChange writes back by the index captured here; the rows are only ever appended
                // to, so an index keeps pointing at its row.
                rows.forEachIndexed { index, row ->
                    VolumeLine(
                        row = row,
                        keepBox = keepBox,
                        onChange = { rows[index] = it },
                    )
                }
            }

            if (titleClash) {
                Text(
                    "A title you typed is already in your library: choose per book whether the box gets its own copy or the existing copy joins, then continue.",
                    color = Night.candle,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The new position follows the highest one in use: positions 1, 2 and 5 give 6, and an
            // empty list gives 1.
            PillOutlinedButton(
                text = "Add a book",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    rows.add(
                        VolumeRow(
                            BoxSetVolume(
                                position = (rows.maxOfOrNull { it.volume.position } ?: 0) + 1,
                                book = BookData(
                                    title = "",
                                    authors = box.authors,
                                    isbn = null,
                                    source = LookupSource.MANUAL,
                                ),
                            ),
                            title = "",
                            checked = true,
                        ),
                    )
                },
            )

            // Keep the box: on, the box stays as a frame its books link
            // back to; off, the books are imported loose.
            if (enabled) {
                // Shown only when box sets are enabled; with them off, keepBox is false and the
                // switch state plays no part.
                Panel {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                "Keep the box",
                                color = Night.text,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Counts chosen rows, shelf books included, since in keep-box mode
                            // every chosen book stands in the frame.
                            Text(
                                "The " + chosen.size + " books stand in a box frame and link back to it. Off: just " +
                                    chosen.size + " loose books, as before.",
                                color = Night.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Switch(
                            checked = keepBoxSwitch,
                            onCheckedChange = { keepBoxSwitch = it },
                            modifier = Modifier.semantics {
                                contentDescription = "Keep the box"
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Night.ink,
                                checkedTrackColor = Night.candle,
                                checkedBorderColor = Night.candle,
                                uncheckedTrackColor = Night.plum,
                                uncheckedThumbColor = Night.muted,
                                uncheckedBorderColor = Night.outline,
                            ),
                        )
                    }
                }
                // Name the books that already stand in the library.
                if (keepBox && linked.isNotEmpty()) {
                    // Example: shelf books at positions 2 and 4 give "#2 and #4 are already in
                    // your library".
                    Text(
                        numbers(linked) + " " + (if (linked.size == 1) "is" else "are") +
                            " already in your library. Choose per book: add the box's own copy and keep the one you have, or let the existing copy join the box.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Owners are only asked for a fresh box.
            if (boxCopyId == null) {
                // For an existing box copy the owners chips are hidden and canSave does not check
                // owners.
                Column(verticalArrangement = Arrangement.spacedBy(Gap.item)) {
                    Text(
                        "Belongs to",
                        color = Night.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    ChipFlowRow {
                        for (member in members) {
                            val on = member.id in owners
                            SpineChip(
                                member.name,
                                selected = on,
                                onClick = { owners = if (on) owners - member.id else owners + member.id },
                                leading = { OwnerDots(listOf(member), 10.dp) },
                            )
                        }
                    }
                    // Mirrors the owners rule in canSave, telling the user why the save button is
                    // disabled.
                    if (owners.isEmpty()) {
                        Text(
                            "Pick at least one owner.",
                            color = Night.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // The label names what will be stored.
            val label = when {
                // Example: keep-box with three chosen and one new gives "Add 1 book, box 3"; with
                // no new ones it reads "Box 3 books".
                keepBox && mine.isEmpty() -> "Box " + books(chosen.size)
                keepBox -> "Add " + books(mine.size) + ", box " + chosen.size
                boxCopyId != null -> "Split into " + books(mine.size)
                else -> "Add " + books(mine.size)
            }
            // saving is set before the coroutine starts, so canSave turns false at once and a
            // second tap cannot launch a second save.
            PillButton(
                text = label,
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    saving = true
                    scope.launch {
                        // A typed title already in the library sets titleClash and clears saving,
                        // so titles or copy choices can be changed and saved again. Otherwise the
                        // books are added, the box kept as their frame or, for an existing box
                        // copy split loose, removed.
                        saveBoxSet(box, rows, onDone, app, boxCopyId, keepBox, boxWorkIdState, titleClashState, savingState, seriesNameState, ownersState)
                    }
                },
            )
            // Bottom space so the last control is not flush with the screen edge when scrolled to
            // the end.
            Box(Modifier.height(24.dp))
        }
        }
    }
}

/**
 * One line of the box: its planned [volume], the [title] and [isbn] as typed, whether it is
 * [checked] for import, and for a book already on the shelf whether the box brings [another] copy.
 */
data class VolumeRow(
    val volume: BoxSetVolume,
    val title: String,
    val checked: Boolean,
    val isbn: String = "",
    val another: Boolean = false,
)

/**
 * One volume row: checkbox and order number, the title (editable
 * unless the book is already in the library), an ISBN field for
 * manual rows, the copy question for shelf books in keep-box mode,
 * and a caption naming where the book comes from.
 */
@Composable
private fun VolumeLine(
    row: VolumeRow,
    keepBox: Boolean,
    onChange: (VolumeRow) -> Unit,
) {
    /**
     * A planner-supplied work id makes the title read-only and hides the ISBN field, since the row
     * names a book the library already has.
     */
    val siblingLinked = row.volume.workId != null
    Row(
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Books already on the shelf stay checked.
        val mustLink = row.volume.onShelf
        // A shelf book always shows as checked and cannot be unchecked, matching the chosen
        // filter, which includes it whatever row.checked holds.
        Checkbox(
            checked = row.checked || mustLink,
            onCheckedChange = { onChange(row.copy(checked = it)) },
            enabled = !mustLink,
            colors = CheckboxDefaults.colors(
                checkedColor = Night.candle, uncheckedColor = Night.muted,
                checkmarkColor = Night.ink,
                disabledCheckedColor = Night.candle.copy(alpha = 0.6f),
            ),
        )
        Text(
            "#${row.volume.position}",
            color = Night.starlight,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.width(28.dp),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (siblingLinked) {
                Text(row.title, color = Night.text, style = MaterialTheme.typography.bodyLarge)
            } else {
                OutlinedTextField(
                    value = row.title,
                    onValueChange = { onChange(row.copy(title = it)) },
                    placeholder = { Text("Title", color = Night.muted) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only manual rows get an ISBN field; its error rule is the same as canSave's:
                // blank is fine, typed text must parse.
                if (row.volume.book.source == LookupSource.MANUAL) {
                    OutlinedTextField(
                        value = row.isbn,
                        onValueChange = { onChange(row.copy(isbn = it)) },
                        placeholder = { Text("ISBN", color = Night.muted) },
                        singleLine = true,
                        isError = row.isbn.isNotBlank() && Isbn.parse(row.isbn) == null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The copy choice appears only for shelf books in keep-box mode; with another at its
            // default of false, Link existing copy starts selected.
            if (row.volume.onShelf && keepBox) {
                ChipFlowRow(modifier = Modifier.fillMaxWidth()) {
                    SpineChip("Add another copy", row.another, onClick = { onChange(row.copy(another = true)) })
                    SpineChip("Link existing copy", !row.another, onClick = { onChange(row.copy(another = false)) })
                }
            }
            // onShelf is tested before the work id, so a shelf book with a work id reads "Already
            // on your shelf", not "In your library".
            Text(
                when {
                    row.volume.onShelf -> "Already on your shelf"
                    siblingLinked -> "In your library"
                    row.volume.book.source == LookupSource.MANUAL -> "New book"
                    else -> "New · found online"
                },
                color = if (row.volume.onShelf) Night.sage else Night.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Plural for any count but one: 1 gives "1 book", 0 and 3 give "0 books" and "3 books".
 */
private fun books(n: Int) = "$n book" + if (n == 1) "" else "s"

/** "#2 and #4" for the note on books already in the library. */
private fun numbers(rows: List<VolumeRow>): String {
    // Needs a non-empty list, since parts.last() throws on an empty one; the only caller checks
    // linked.isNotEmpty() first. Three rows at 1, 2 and 4 give "#1, #2 and #4".
    val parts = rows.map { "#${it.volume.position}" }
    return when (parts.size) {
        1 -> parts[0]
        else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
    }
}
