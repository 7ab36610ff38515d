package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Copy
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.Medium

/** Whether manual format editing is offered: always when not connected, otherwise only when the
 * sync status allows formats. */
@Composable
fun formatsEnabled(app: SpineboundApp): Boolean {
    val status by app.sync.status.collectAsState()
    // When disconnected the status's formats flag is never consulted.
    return !status.connected || status.formats
}

val BookFormat.label: String
    get() = when (this) {
        BookFormat.PAPERBACK -> "Paperback"
        BookFormat.HARDCOVER -> "Hardcover"
        BookFormat.EBOOK -> "Ebook"
        BookFormat.AUDIOBOOK -> "Audiobook"
    }

/** Stroke-icon paths for the format glyph. */
private val headphonesIcon = listOf("M4 15v-3a8 8 0 0 1 16 0v3", "M4 14h3v6H4z", "M17 14h3v6h-3z")
private val ebookIcon = listOf("M6 3h12v18H6z", "M10 18h4")

/** The format editor: a chip per [BookFormat] (digital ones disabled when [showDigital] is off), plus a
 * platform field shown only for digital formats. */
@Composable
fun FormatFields(
    format: BookFormat?,
    platform: String,
    onFormat: (BookFormat) -> Unit,
    onPlatform: (String) -> Unit,
    showDigital: Boolean = true,
) {
    Text("Format", color = Night.muted, style = MaterialTheme.typography.labelMedium)
    ChipFlowRow {
        // Chips follow the enum's declared order.
        BookFormat.entries.forEach { f ->
            SpineChip(f.label, f == format, { onFormat(f) }, enabled = showDigital || !f.isDigital)
        }
    }
    // With a null format no chip is selected and no platform field is shown.
    if (format != null && format.isDigital) {
        OutlinedTextField(
            value = platform,
            onValueChange = onPlatform,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Platform") },
            singleLine = true,
        )
    }
}

/** A copy's format as a modal: [FormatFields] plus hints that digital formats don't stand on a shelf
 * and can't be lent, and that a lent or borrowed copy stays on paper (digital formats are only offered
 * for owned copies). Saving drops the platform for a non-digital format. */
@Composable
fun FormatDialog(copy: Copy, onSave: (BookFormat, String?) -> Unit, onDismiss: () -> Unit) {
    // Both values are saveable so edits survive a configuration change. Nothing reaches the copy
    // until Save is pressed.
    var format by rememberSaveable { mutableStateOf(copy.format) }
    // A missing platform is edited as empty text.
    var platform by rememberSaveable { mutableStateOf(copy.platform ?: "") }
    val owned = copy.status == CopyStatus.OWNED
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(format, if (format.isDigital) platform else null); onDismiss() }) {
                Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Format") },
        containerColor = Night.dusk,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Gap.item)) {
                // For a copy that is not owned only the digital chips are disabled, so the paper
                // formats stay selectable.
                FormatFields(format, platform, { format = it }, { platform = it }, showDigital = owned)
                // Follows the format being picked, not the one the copy was saved with.
                if (format.isDigital) {
                    Text(
                        "Ebooks and audiobooks don't stand on a shelf and can't be lent.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (!owned) {
                    Text(
                        "A lent or borrowed copy stays on paper.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** Moonlight for audiobooks, starlight for every other format. */
val BookFormat.tint: Color get() = if (this == BookFormat.AUDIOBOOK) Night.moonlight else Night.starlight

/** Heading / adjective label for a medium. [count] picks singular "ebook" or plural "ebooks" in the
 * lowercase form; [lowercase] gives the lowercase form. */
fun Medium.label(lowercase: Boolean = false, count: Int = 2): String = when (this) {
    Medium.PHYSICAL -> if (lowercase) "physical" else "Physical"
    // Count only matters in the lowercase form. The default of 2 gives "ebooks", and count 1 gives
    // "ebook".
    Medium.EBOOK -> when {
        !lowercase -> "Ebooks"
        count == 1 -> "ebook"
        else -> "ebooks"
    }
    // The lowercase form is the adjective "audio", whatever the count.
    Medium.AUDIOBOOK -> if (lowercase) "audio" else "Audiobooks"
}

/** A small round glyph for a book's format: headphones for audiobooks, an ebook otherwise. [scale]
 * sizes it with the host cover. */
@Composable
fun FormatBadge(format: BookFormat, scale: Dp, modifier: Modifier = Modifier) {
    // Scales with the cover but stays readable and small, e.g. 80dp gives 22.4dp, 40dp (11.2dp) is
    // raised to 18dp and 120dp (33.6dp) is capped at 30dp.
    val size = (scale * 0.28f).coerceIn(18.dp, 30.dp)
    Box(
        modifier
            .testTag("format-badge")
            .size(size)
            .background(Night.ink, CircleShape)
            .border(1.dp, format.tint, CircleShape)
            .semantics { contentDescription = format.label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 60% of the badge, e.g. 13.44dp inside a 22.4dp badge. Every format other
        // than audiobook, paper ones included, gets the ebook glyph.
        StrokeIcon(
            format.tint,
            if (format == BookFormat.AUDIOBOOK) headphonesIcon else ebookIcon,
            size * 0.6f,
        )
    }
}
