/*
 * Shows a modal bottom sheet for editing the series a work belongs to and its place in each. It
 * lists the places the caller passes in. Each place has a Merge toggle, which shows the other
 * known series to merge into, and a Remove button. Below the list, a name field with up to six
 * suggestions and a position field feed a Save button that calls setSeries. Every library write
 * runs in a coroutine launched from the sheet's own scope, and the sheet closes only through
 * onDismiss.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesPlace

/**
 * A series place in words: the name, then the number when there is one, a whole number without
 * decimals ("Dune 1", "Discworld 2.5"); null for a blank name.
 */
fun seriesLabel(name: String, position: Double?): String? = name.trim().ifEmpty { null }?.let { n ->
    position?.let { "$n ${if (it % 1.0 == 0.0) it.toInt() else it}" } ?: n
}

/**
 * The text fields keep their raw input in name and at, which are remembered across recompositions.
 * position is parsed again from at on each recomposition, so "1,5" gives 1.5 and "abc" gives null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SeriesSheet(
    library: Library,
    workId: String,
    places: List<SeriesPlace>,
    onDismiss: () -> Unit,
) {
    // Starts as an empty list until the flow emits, so merge targets and name suggestions stay
    // empty until then.
    val series by library.series.collectAsState(emptyList())
    var name by remember { mutableStateOf("") }
    var at by remember { mutableStateOf("") }
    // Only one place shows its merge targets at a time. A place is matched with ==.
    var expanded by remember { mutableStateOf<SeriesPlace?>(null) }
    val scope = rememberCoroutineScope()
    // Accept a decimal comma as well as a decimal point
    val position = at.replace(',', '.').toDoubleOrNull()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Night.dusk) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Series", style = MaterialTheme.typography.titleLarge)

            for (place in places) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        seriesLabel(place.series.name, place.entry.position).orEmpty(),
                        Modifier.weight(1f),
                        color = Night.text,
                    )
                    // Tapping Merge on the open place closes it. Tapping it on another place moves
                    // the panel there.
                    TextButton(onClick = {
                        expanded = if (expanded == place) null else place
                    }) { Text("Merge…") }
                    TextButton(onClick = {
                        scope.launch { library.removeFromSeries(workId, place.series.id) }
                    }) { Text("Remove") }
                }
                if (expanded == place) {
                    Text(
                        "Merge “${place.series.name}” into:",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    ChipFlowRow {
                        // The place's own series is filtered out, so a series is never offered as
                        // a merge target for itself. The panel closes at once, without waiting for
                        // the launched merge to finish.
                        series.filter { it.id != place.series.id }.forEach { other ->
                            SpineChip(other.name, false, onClick = {
                                scope.launch { library.mergeSeries(place.series.id, other.id) }
                                expanded = null
                            })
                        }
                    }
                }
            }

            Text(
                if (places.isEmpty()) "Add to a series" else "Add to another series",
                color = Night.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Series name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Suggests existing series whose name contains the trimmed input, ignoring case, but
            // leaves out an exact match. For example, typing "disc" suggests "Discworld"; tapping
            // it sets name to "Discworld", and the row then disappears.
            val matches = series.filter {
                name.isNotBlank() && it.name.contains(name.trim(), true) &&
                    !it.name.equals(name.trim(), true)
            }.take(6)
            if (matches.isNotEmpty()) {
                ChipFlowRow {
                    matches.forEach { existing ->
                        SpineChip(existing.name, false, onClick = { name = existing.name })
                    }
                }
            }
            // The field shows an error only for non-blank text that fails to parse. Blank text
            // means no position.
            OutlinedTextField(
                value = at,
                onValueChange = { at = it },
                label = { Text("Position (e.g. 1 or 1.5)") },
                singleLine = true,
                isError = at.isNotBlank() && position == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // Save is enabled only when there is a name and the position is either blank or parses
            // to a number.
            PillButton(
                "Save",
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank() && (at.isBlank() || position != null),
            ) {
                // The trimmed name and the parsed position are captured before the fields are
                // cleared, so the launched coroutine still gets the entered values.
                val seriesName = name.trim()
                scope.launch { library.setSeries(workId, seriesName, position) }
                name = ""; at = ""
            }
            // Calls the same onDismiss as swiping the sheet away.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Close") }
        }
    }
}
