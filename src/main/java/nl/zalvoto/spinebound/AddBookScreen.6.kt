package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource

/**
 * Shown when the scanned book already has a copy in the library: the copy's cover, title,
 * authors and owners, with a choice to open that copy or add another one anyway.
 */
@Composable
private fun DuplicateNotice(
    app: SpineboundApp,
    duplicate: AddState.Duplicate,
    onOpen: () -> Unit,
    onAddAnother: () -> Unit,
) {
    // Keyed on copyId so the item flow is created again only when a different copy is shown. It
    // starts as null until the library's first emission.
    val existing by remember(duplicate.copyId) { app.library.item(duplicate.copyId) }.collectAsState(null)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Already on your shelf",
            color = Night.starlight,
            style = MaterialTheme.typography.titleMedium,
        )
        // The cover row appears only once the copy has loaded. The heading, ISBN sentence and
        // buttons show straight away.
        existing?.let { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 56 by 84 dp keeps the 2:3 shape of a book cover.
                Cover(
                    item.work.coverUrl,
                    item.work.title,
                    item.work.authors.joinToString(),
                    56.dp,
                    84.dp,
                    item.work.coverHash,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.work.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        item.work.authors.joinToString(),
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Belongs to " + item.owners.joinToString { it.name },
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Text(
            "ISBN " + duplicate.isbn.isbn13 + " is already in your library, so no second copy was added.",
            color = Night.muted,
        )
        ActionRow {
            // Equal weights give both buttons half the row's width.
            PillButton("Open it", Modifier.weight(1f), onClick = onOpen)
            PillOutlinedButton("Add another", Modifier.weight(1f), onClick = onAddAnother)
        }
    }
}

/** The line telling where a book's details came from. */
private fun sourceLabel(source: LookupSource): String = when (source) {
    LookupSource.OPEN_LIBRARY -> "Found via Open Library"
    LookupSource.GOOGLE_BOOKS -> "Found via Google Books"
    LookupSource.HARDCOVER -> "Found via Hardcover"
    // Manual entry is not a lookup source, so it shows an instruction instead of "Found via".
    LookupSource.MANUAL -> "Fill in manually"
}

/**
 * The note to show with a found book: only a failed Hardcover check is reported,
 * or `null` when there is nothing to say.
 */
private fun foundNote(result: LookupResult.Found): String? =
    unreachableNote(result.failed.filterKeys { it == LookupSource.HARDCOVER }).ifEmpty { null }

/** One sentence per source that could not be reached, joined by spaces. */
private fun unreachableNote(failed: Map<LookupSource, String>): String =
    failed.entries.joinToString(" ") { (source, reason) ->
        // A 429 response means the source is rate limiting us.
        val why = if ("429" in reason) "it hit its request limit" else reason
        // Every sentence ends with its own period, so several failures joined by spaces still read
        // as separate sentences.
        sourceName(source) + " couldn't be checked: " + why + "."
    }
