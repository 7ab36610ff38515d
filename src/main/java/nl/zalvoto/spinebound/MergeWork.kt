/*
 * Shows a two-step dialog that merges one library entry with another: first a searchable list of
 * candidates, then a confirmation view. Which step shows depends only on whether a candidate is
 * held in selected; tapping a row sets it, and Back clears it along with the typed confirmation.
 * The merge runs in a coroutine through app.library.mergeWorks, whose argument order depends on
 * needsDetails, and the dialog closes only when that call succeeds. All dialog state lives in
 * remember slots, so it survives recomposition but starts fresh each time the dialog enters
 * composition.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Work

/**
 * Fold one entry into another.
 *
 * Two modes, decided by whether the entry still needs details:
 *  - Placeholder ([Work.needsDetails]): the user picks the real book, and the
 *    placeholder is merged into it.
 *  - Otherwise the user picks another entry of the same book, which is merged
 *    into this one.
 * Either way the merge is confirmed by typing the title, not by a tap.
 */
@Composable
fun MergeWorkDialog(app: SpineboundApp, work: Work, onDismiss: () -> Unit) {
    // Until the browse flow emits, the initial empty list leaves the candidate list empty whatever
    // is typed.
    val browse by app.library.browse.collectAsState(emptyList())
    var searchText by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Work?>(null) }
    var confirmText by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    // busy is set when a merge starts and cleared only on failure; on success the dialog is
    // dismissed instead, so it never needs resetting there.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val needsDetails = work.needsDetails
    // The typed confirmation is checked against the title of the entry that
    // disappears: this book's for a placeholder, the picked book's otherwise.
    val expectedTitle = if (needsDetails) work.title else selected?.title.orEmpty().ifEmpty { "" }
    // A plain local copy of the delegated selected state, which lets the null checks below
    // smart-cast it; commit captures the value from the composition that built it.
    val chosen = selected

    // Marks the dialog busy, so Merge turns disabled and outside taps are ignored, then runs the
    // merge in the remembered scope; runCatching turns any thrown exception into a failure shown
    // as problem text.
    fun commit() {
        busy = true
        scope.launch {
            runCatching {
                // The argument order follows the mode: for a placeholder the picked book's id
                // comes first and this entry's second, otherwise the reverse; confirmText is
                // passed exactly as typed, untrimmed.
                if (needsDetails) {
                    // chosen != null is the confirm button's guard; !! reads through it.
                    app.library.mergeWorks(chosen!!.id, work.id, confirmText)
                } else {
                    app.library.mergeWorks(work.id, chosen!!.id, confirmText)
                }
            }.onSuccess { onDismiss() }
                .onFailure { e ->
                    problem = e.message ?: "Couldn't merge"
                    busy = false
                }
        }
    }

    // A back press or outside tap closes the dialog only while no merge is running.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            if (chosen != null) {
                // The match is trimmed on both sides and ignores case: for the title "Dune",
                // typing " dune " enables Merge, while "Dune Messiah" does not.
                val canMerge = !busy && confirmText.trim().equals(expectedTitle.trim(), ignoreCase = true)
                TextButton(onClick = ::commit, enabled = canMerge) {
                    Text("Merge", color = if (canMerge) Night.error else Night.muted)
                }
            } // nothing to commit until a book is picked
        },
        dismissButton = {
            TextButton(onClick = { if (chosen != null) { selected = null; confirmText = "" } else onDismiss() }) {
                // In the confirm step this button acts as Back, clearing the pick and the typed
                // text but keeping searchText, so the list comes back filtered as before; in the
                // pick step it cancels the dialog.
                Text(if (chosen != null) "Back" else "Cancel", color = Night.muted)
            }
        },
        title = {
            Text(
                when {
                    // Three cases: nothing picked yet, worded by mode; a placeholder being merged
                    // into the pick; or the pick being merged into this book.
                    chosen == null -> if (needsDetails) "Merge into…"
                        else "Merge “${work.title}” with…"
                    needsDetails -> "Merge “${work.title}” into “${chosen.title}”?"
                    else -> "Merge “${chosen.title}” into this book?"
                },
                color = Night.text,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (chosen == null) {
                    Text(
                        if (needsDetails)
                            "Pick the real book this placeholder is. The placeholder " +
                                "disappears; its copy, reads and notes move to that book."
                        else
                            "Pick the entry of the same book that should disappear. Its " +
                                "copies, reads and notes move here.",
                        color = Night.secondary,
                    )
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Title or author") },
                        singleLine = true,
                    )
                    // Splitting on single spaces leaves empty pieces for runs of spaces, which the
                    // filter drops: "  dune  herbert" gives ["dune", "herbert"]. A blank search
                    // gives no words, and all() over none is true, so every other entry is listed.
                    val words = searchText.trim().lowercase().split(' ').filter { it.isNotEmpty() }
                    // Each browse item is reduced to its work and deduplicated by id, so a work
                    // reached through several items appears once; this entry is excluded, and
                    // every word must occur in the title or in at least one author, ignoring case.
                    // The result is sorted by lowercase title and capped at 30 rows.
                    val candidates = browse
                        .map { it.item.work }
                        .distinctBy { it.id }
                        .filter { match ->
                            match.id != work.id &&
                                words.all { w ->
                                    match.title.lowercase().contains(w) ||
                                        match.authors.any { it.lowercase().contains(w) }
                                }
                        }
                        .sortedBy { it.title.lowercase() }
                        .take(30)
                    // Tapping a row moves to the confirm step by setting selected; the 48dp
                    // minimum height keeps each row a full-size touch target.
                    candidates.forEach { match ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button) { selected = match }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                        ) {
                            Text(match.title, color = Night.text)
                            val authorsText = match.authors.joinToString()
                            // The subtitle joins the comma-separated authors and the ISBN-13 with
                            // a dot, dropping a blank author string or a null ISBN; an entry with
                            // neither shows an empty line.
                            Text(
                                listOfNotNull(
                                    authorsText.takeIf { it.isNotBlank() },
                                    match.isbn13,
                                ).joinToString(" · "),
                                color = Night.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                } else {
                    // The picked book, shown as a highlighted card.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                Night.selected,
                                androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                            )
                            .border(
                                androidx.compose.foundation.BorderStroke(1.dp, Night.candle),
                                androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                            )
                            .padding(12.dp),
                    ) {
                        // Same title and subtitle as a candidate row, but not clickable; the way
                        // back is the Back button.
                        Text(chosen.title, color = Night.text)
                        val authorsText = chosen.authors.joinToString()
                        Text(
                            listOfNotNull(
                                authorsText.takeIf { it.isNotBlank() }, chosen.isbn13,
                            ).joinToString(" · "),
                            color = Night.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "Every copy keeps its own ISBN, publisher and cover. Reads, notes, " +
                            "wishes, series and tags are combined. This can't be undone.",
                        color = Night.secondary,
                    )
                    // Editing the text clears any earlier failure message, so a stale error
                    // doesn't linger beside a new attempt.
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it; problem = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(
                                if (needsDetails) "Type “${work.title}” to confirm"
                                else "Type the title to confirm",
                            )
                        },
                        singleLine = true,
                    )
                    // Only reachable in the confirm step, after a merge has failed and before the
                    // text is edited again.
                    problem?.let { Text(it, color = Night.error) }
                }
            }
        },
        containerColor = Night.dusk,
    )
}
