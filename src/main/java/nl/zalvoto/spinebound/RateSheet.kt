/*
 * Shows a modal bottom sheet where one reader sets or clears their rating for a book. The sheet
 * keeps its own copy of the rating, and every edit (slider drag, quarter buttons, clear) goes
 * through one local update that changes that copy and reports it to onChange at once. Null means
 * unrated, and slider position 0 is treated as null.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Rating

/** Bottom sheet for editing a reader's rating: slider, quarter steps, one-tap clear. */
@Composable
fun RateSheet(
    bookTitle: String,
    reader: Member,
    readerRating: Int?,
    onChange: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so it starts from readerRating once; a new readerRating passed
    // while the sheet stays composed does not reset it.
    var value by remember { mutableStateOf(readerRating) }
    // Single path for all edits, so the shown stars, label and slider stay in step with what the
    // caller was told.
    fun update(next: Int?) {
        value = next
        onChange(next)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OwnerDots(listOf(reader), dotSize = 12.dp)
                Text("${reader.name} rates", color = Night.muted)
            }
            Text(bookTitle, style = MaterialTheme.typography.titleLarge)
            Stars(ratingHalf = value, starSize = 40.dp)
            Text(
                value?.let { Rating.format(it) } ?: "Not rated",
                color = if (value == null) Night.muted else Night.starlight,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The range 0 to 20 with 19 steps gives 21 stops, one per whole number. Rounding and
            // comparing with the current value keeps repeated drag events at the same stop from
            // calling onChange again. For example, 7.6 rounds to 8 and does nothing if the value
            // is already 8, while 0.3 rounds to 0 and clears the rating.
            Slider(
                value = (value ?: 0).toFloat(),
                onValueChange = { v ->
                    v.roundToInt().takeIf { it != (value ?: 0) }?.let { rounded ->
                        update(rounded.takeIf { it > 0 }) // drag to 0 = clear
                    }
                },
                valueRange = 0f..20f,
                steps = 19,
                colors = SliderDefaults.colors(
                    thumbColor = Night.candle,
                    activeTrackColor = Night.candle,
                    activeTickColor = Night.ink,
                    inactiveTrackColor = Night.outline,
                    inactiveTickColor = Night.outline,
                ),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Rating.step decides the new value from the current one, which may be null.
                PillOutlinedButton("−¼", Modifier.weight(1f), onClick = { update(Rating.step(value, -1)) })
                PillOutlinedButton("+¼", Modifier.weight(1f), onClick = { update(Rating.step(value, +1)) })
            }
            // Disabled when already unrated, so it never reports a redundant null.
            TextButton(onClick = { update(null) }, enabled = value != null) { Text("Clear the rating") }
            // Only dismisses, because every change has already gone to onChange; swiping the sheet
            // away does the same.
            PillButton("Done", Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}
