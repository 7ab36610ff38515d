/*
 * Shows a book's reads as tappable summary lines and lets the user add, edit or delete one read in
 * a dialog. ReadDialog keeps a draft of the status and both dates in remembered state, and each
 * OptionalDate row reports picks or clears back into that draft through its callback. Save is
 * enabled only while the dates are in order. A delete first swaps the edit dialog for a
 * confirmation.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.Rating
import nl.zalvoto.spinebound.shared.ReadingEvent
import nl.zalvoto.spinebound.shared.ReadingStatus

/** One summary line per read: status, dates and rating. Each date is included only when it is
 *  known, and a read without any dates says so. Tapping the line edits the read. */
@Composable
fun ReadLine(event: ReadingEvent, onClick: () -> Unit) {
    // Holds both days, just the known one with no dash, or an empty string when neither is set,
    // which the next step turns into "No dates".
    val period = listOfNotNull(event.startedAt?.let(::formatDay), event.endedAt?.let(::formatDay))
        .joinToString(" – ")
    // The rating part appears only when ratingQuarters is set. So a line has two or three parts,
    // such as status · dates · rating, joined by " · ".
    val parts = listOfNotNull(
        readingLabel(event.status),
        period.ifEmpty { "No dates" },
        event.ratingQuarters?.let { "${Rating.format(it)} ★" },
    )

    // heightIn keeps a 44 dp touch target even for one short line, and wrapContentHeight then
    // centres the text inside that height.
    Text(
        text = parts.joinToString(" · "),
        color = Night.secondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(
                onClick = onClick,
                role = Role.Button,
                onClickLabel = "Edit read",
            )
            .wrapContentHeight(Alignment.CenterVertically),
    )
}

/**
 * These are the statuses offered as chips, in this order. If initial.status is not among them, no
 * chip shows as selected until one is tapped.
 */
private val outcomes = listOf(
    ReadingStatus.READ,
    ReadingStatus.DNF,
    ReadingStatus.PAUSED,
    ReadingStatus.READING,
)

/** Adds or edits one read. The dialog starts from `initial`, and saving copies only the status
 *  and the dates onto it, so the rating and every other field of the read stay as they were. */
@Composable
fun ReadDialog(
    initial: ReadingEvent,
    onSave: (ReadingEvent) -> Unit,
    onDelete: (() -> Unit)?, // null when there's no read to delete yet (ie. adding one)
    onDismiss: () -> Unit,
) {
    // remember has no key, so the draft comes from initial only on first composition; a later
    // change to initial does not reset it.
    var status by remember { mutableStateOf(initial.status) }
    var start by remember { mutableStateOf(initial.startedAt) }
    var end by remember { mutableStateOf(initial.endedAt) }
    var confirmingDelete by remember { mutableStateOf(false) }

    // A read can't finish before it began.
    val datesOk = start == null || end == null || end!! >= start!!
    val canSave = datesOk

    // The early return replaces the edit dialog while confirming. The draft state above is still
    // remembered, so Keep returns to the unsaved edits. Delete calls onDelete and then onDismiss,
    // closing everything.
    if (confirmingDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = { onDelete(); onDismiss() }) {
                    Text("Delete", color = Night.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) { Text("Keep") }
            },
            title = { Text("Delete this read?") },
            text = {
                Text(
                    "This read and anything noted on it will be forgotten. " +
                        "Other reads of the book stay. This cannot be undone."
                )
            },
            containerColor = Night.dusk,
        )
        return
    }

    // Saving hands the copied read to onSave and then closes through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = {
                    onSave(initial.copy(status = status, startedAt = start, endedAt = end))
                    onDismiss()
                },
            ) {
                // The explicit colour overrides the button's own disabled colour, so it must
                // follow canSave too.
                Text("Save", color = if (canSave) Night.candle else Night.muted)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (onDelete == null) "Add a read" else "Edit read") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // radio = true with a single status value makes the chips behave as a one-of-many
                // choice.
                ChipFlowRow {
                    outcomes.forEach { option ->
                        SpineChip(
                            label = readingLabel(option),
                            selected = status == option,
                            onClick = { status = option },
                            radio = true,
                        )
                    }
                }

                // Picks and clears write straight into the draft, so datesOk is recomputed at
                // once.
                OptionalDate("Started", start) { start = it }
                OptionalDate("Finished", end) { end = it }

                if (!datesOk) {
                    Text(
                        "The finish can't be before the start.",
                        color = Night.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Deleting is offered only when editing an existing read.
                if (onDelete != null) {
                    TextButton(onClick = { confirmingDelete = true }) {
                        Text("Delete this read", color = Night.error)
                    }
                }
            }
        },
        containerColor = Night.dusk,
    )
}

/** A date that may be unset: tapping it picks a day, and a set date can be cleared again. */
@Composable
private fun OptionalDate(
    label: String,
    date: Long?,
    onChange: (Long?) -> Unit,
) {
    // Each date row has its own picker flag, so only the tapped row opens a picker.
    var picking by remember { mutableStateOf(false) }
    if (picking) {
        // An unset date opens the picker on today; the picked day goes straight to onChange.
        DayPickerDialog(
            date = date ?: todayUtc(),
            onPick = onChange,
            onDismiss = { picking = false },
        )
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clickable(onClick = { picking = true }, role = Role.Button),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = Night.muted, style = MaterialTheme.typography.labelMedium)
            Text(
                text = date?.let(::formatDay) ?: "Not set",
                color = if (date == null) Night.muted else Night.text,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Clear is shown only for a set date. Clearing a date also makes datesOk true.
        if (date != null) {
            TextButton(onClick = { onChange(null) }) { Text("Clear") }
        }
    }
}
