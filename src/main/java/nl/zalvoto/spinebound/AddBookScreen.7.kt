package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource

/** Text for a lookup that came back empty, including the note on unreachable sources. */
private fun notFoundNote(found: LookupResult.NotFound): String {
    val reason = unreachableNote(found.failed)
    // Real sources that answered without error; failed ones are covered by the unreachable note.
    val cleared = LookupSource.entries
        .filter { it != LookupSource.MANUAL && it !in found.failed }
        .joinToString(" or ") { it.sourceName() }
    // Null parts are dropped, so if every real source failed there is no "Not found on" sentence,
    // and an empty unreachable note adds nothing. With only GOOGLE_BOOKS failed, the text reads
    // "Not found on Open Library or Hardcover." followed by that note.
    return listOfNotNull(
        "Not found on $cleared.".takeIf { cleared.isNotEmpty() },
        reason.takeIf { it.isNotEmpty() },
        "Fill in the title and author below.",
    ).joinToString(" ")
}

/**
 * This when has no else branch, so a new LookupSource entry will not compile until it is named
 * here.
 */
private fun LookupSource.sourceName(): String = when (this) {
    LookupSource.OPEN_LIBRARY -> "Open Library"
    LookupSource.GOOGLE_BOOKS -> "Google Books"
    LookupSource.HARDCOVER -> "Hardcover"
    LookupSource.MANUAL -> "You"
}

/** Primary action button with a pill shape. */
@Composable
internal fun PillButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 50.dp),
        shape = RoundedCornerShape(Radius.button),
        colors = ButtonDefaults.buttonColors(
            disabledContainerColor = Night.selected,
            disabledContentColor = Night.muted,
        ),
    ) { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** Secondary action, same height and shape as [PillButton]. */
@Composable
internal fun PillOutlinedButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color? = null,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 50.dp),
        shape = RoundedCornerShape(Radius.button),
        border = BorderStroke(1.dp, if (enabled) color ?: Night.outline else Night.border),
    ) {
        Text(
            text,
            color = if (enabled) color ?: Night.text else Night.muted.copy(alpha = 0.5f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
