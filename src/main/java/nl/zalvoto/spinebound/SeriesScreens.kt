/*
 * Shows one series in detail and decides which series pass each series filter. SeriesDetailScreen
 * collects the library's flows, rebuilds the series summaries from them, and picks out this
 * series, its parent and its sub-series. It lists owned volumes as BookRows and missing numbers as
 * MissingRows, each with a catalogue title when one is known. TotalDialog and WishDialog are shown
 * through flags held by the screen. Their writes run on the screen's coroutine scope, so they
 * continue after the dialog has closed.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.CatalogueVolume
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesCompletion
import nl.zalvoto.spinebound.shared.SeriesSummary
import nl.zalvoto.spinebound.shared.Volume
import nl.zalvoto.spinebound.shared.missingTitle
import nl.zalvoto.spinebound.shared.seriesSummaries

/**
 * Whether a series passes [filter] for the reader [memberId]: in progress means the reader has read
 * some of its volumes but not all; complete means whole on the shelf, or whole in some format;
 * missing means a numbered volume is not in the library.
 */
internal fun SeriesSummary.matches(filter: SeriesFilter, memberId: String?): Boolean = when (filter) {
    SeriesFilter.ALL -> true
    // This needs a reader. The count read must be above zero and below the series' total, or below
    // the owned volume count when no total is set. With a total of 5, 2 read passes and 5 read
    // does not; with no total and 3 owned, 3 read does not.
    SeriesFilter.IN_PROGRESS -> memberId != null && readBy(memberId).let { it > 0 && it < (progress.total ?: ownedVolumes) }
    SeriesFilter.COMPLETE -> completion == SeriesCompletion.SHELF
    // Any non-null completion counts, so every series that passes COMPLETE also passes
    // COMPLETE_ANY.
    SeriesFilter.COMPLETE_ANY -> completion != null
    SeriesFilter.MISSING -> progress.missing.isNotEmpty()
}

/** The sub-series of the series [topId], indented under it; each opens its own series. */
@Composable
internal fun SubSeriesGroup(topId: String, subs: List<SeriesSummary>, members: List<Member>, onOpen: (String) -> Unit) {
    // The tag names the top series, so each sub-series list can be found on its own.
    Column(Modifier.padding(start = 16.dp).testTag("subs:$topId")) {
        // No reader id is passed, so no reader is moved to the front in these rows.
        subs.forEach { SeriesRow(it, members, null, onOpen) }
    }
}

/**
 * One series: how much of it the library holds and each reader has read, its volumes in order —
 * the books on the shelf, and the missing numbers with their catalogue titles, each one wishable —
 * its total number of volumes and its sub-series.
 */
@Composable
fun SeriesDetailScreen(
    app: SpineboundApp,
    library: Library,
    seriesId: String,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
    onWork: (String) -> Unit,
    onSeries: (String) -> Unit,
) {
    val browse by library.browse.collectAsState(emptyList())
    val allSeries by library.series.collectAsState(emptyList())
    val members by library.members.collectAsState(emptyList())
    val me by library.localMember.collectAsState(null)
    // Both flows are created once per seriesId. Without remember, each recomposition would ask the
    // library for a new flow and restart collection.
    val wished by remember(seriesId) { library.wishedPositions(seriesId) }.collectAsState(emptyList())
    val titles by remember(seriesId) { library.volumeTitles(seriesId) }.collectAsState(emptyList())
    // This starts from the sync's cached volumes, so a known catalogue shows at once; null means
    // nothing is cached yet.
    var catalogue by remember { mutableStateOf<List<CatalogueVolume>?>(app.sync.cachedCatalogueVolumes(seriesId)) }
    var settingTotal by remember { mutableStateOf(false) }
    val wishing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The summaries are rebuilt only when the series list or the browse list changes, not on every
    // recomposition.
    val summaries = remember(allSeries, browse) { seriesSummaries(allSeries, browse) }
    val summary = summaries.firstOrNull { it.series.id == seriesId }
    val subs = summaries.filter { it.series.parentSeriesId == seriesId }
    // This is null when the series has no parent, or when the parent id is not in allSeries.
    val parent = summary?.series?.parentSeriesId?.let { id -> allSeries.firstOrNull { it.id == id } }

    // The household's catalogue knows volumes the library doesn't; only asked when connected.
    LaunchedEffect(seriesId) { if (catalogue == null) catalogue = app.sync.catalogueVolumes(seriesId) }

    // The lambda clears settingTotal, which is how the dialog closes.
    if (summary != null && settingTotal) TotalDialog(summary, scope, library) { settingTotal = false }
    // me is copied into a local val because it is a delegated property, which Kotlin cannot
    // smart-cast to non-null inside the check below.
    val reader = me
    if (summary != null && reader != null && wishing.value) {
        // Wished positions are Doubles, so each missing number is converted before the comparison.
        // Numbers already wished are not offered again. The wishing flag is handed on so the
        // dialog can be closed.
        WishDialog(summary.progress.missing.filter { it.toDouble() !in wished }, wishing) { toWish ->
            scope.launch { wishVolumes(toWish, library, summary, reader, wishing) }
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item { BackButton(onBack) }
        // With no summary the list holds only the back button. This happens, for example, before
        // the flows first deliver, since they start from empty lists.
        if (summary == null) return@LazyColumn
        val progress = summary.progress
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Eyebrow("Series")
                Text(summary.series.name, style = MaterialTheme.typography.headlineMedium, color = Night.text)
                summary.primaryAuthors().takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(), color = Night.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // For example, 3 of 7 owned with 4 and 5 missing reads "3 of 7 · missing 4, 5".
                // With no total, the first part reads "3 owned" instead, and a complete series
                // ends with " · complete".
                Text(
                    listOfNotNull(
                        progress.total?.let { "${progress.owned} of $it" } ?: "${progress.owned} owned",
                        progress.missing.takeIf { it.isNotEmpty() }?.let { "missing ${it.joinToString()}" },
                        if (summary.completion != null) "complete" else null,
                    ).joinToString(" · "),
                    color = Night.secondary, style = MaterialTheme.typography.bodyMedium,
                )
                // Only readers who have read at least one volume are listed, in the order of
                // members.
                members.filter { summary.readBy(it.id) > 0 }.forEach { m ->
                    Text("${m.name}: ${summary.readBy(m.id)} read", color = Night.muted, style = MaterialTheme.typography.bodySmall)
                }
                Row {
                    SpineTextButton("Total volumes") { settingTotal = true }
                    // The wish button needs a local reader and at least one missing number not yet
                    // wished, which is the same list WishDialog receives.
                    if (me != null && progress.missing.any { it.toDouble() !in wished }) {
                        SpineTextButton("Wish missing volumes") { wishing.value = true }
                    }
                }
                parent?.let { p -> SpineTextButton("Part of ${p.name}") { onSeries(p.id) } }
            }
        }
        // Each key joins the position with the first copy's id. A missing volume has no copies, so
        // its key ends in "null".
        items(summary.volumes(), key = { "v${it.position}:${(it as? Volume.Owned)?.copies?.first()?.item?.copy?.id}" }) { volume ->
            when (volume) {
                is Volume.Owned -> volume.copies.forEach { copy ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every copy of an owned volume gets its own row under the same number. A
                        // volume without a position shows "·" instead of a number.
                        Text(volume.position?.let { "#${number(it)}" } ?: "·", Modifier.padding(end = 8.dp), color = Night.starlight, style = Type.number)
                        // me?.id lets each row show the local reader's status, and opening a row
                        // goes to onBook.
                        Box(Modifier.weight(1f)) { BookRow(copy, me?.id, noSelection, onBook) }
                    }
                }
                is Volume.Missing -> MissingRow(
                    volume.number,
                    missingTitle(titles, summary.series, volume.number, summary.primaryAuthors())
                        ?: catalogue?.firstOrNull { it.position == volume.number.toDouble() }?.title,
                    volume.number.toDouble() in wished,
                    onOpen = { scope.launch { openMissingWork(library, summary, volume.number, onWork) } },
                    onWish = me?.let { reader ->
                        {
                            // The catalogue entry is looked up at tap time by matching the volume
                            // number, as a Double, against the entry's position. It may be null
                            // when the catalogue is unknown or lacks that number.
                            val known = catalogue?.firstOrNull { it.position == volume.number.toDouble() }
                            scope.launch { wishMissingVolume(known, library, summary, volume.number, reader.id) }
                        }
                    },
                )
            }
        }
        // The whole sub-series section, title included, is left out when there are no sub-series.
        if (subs.isNotEmpty()) {
            item { SectionTitle("Within this series") }
            item { SubSeriesGroup(seriesId, subs, members, onSeries) }
        }
    }
}

/** A volume the library lacks: its number and catalogue title; a wished one opens its wish. */
@Composable
private fun MissingRow(number: Int, title: String?, wished: Boolean, onOpen: () -> Unit, onWish: (() -> Unit)?) {
    Column {
        // The row opens something only when the number is already wished. Otherwise it takes no
        // click, and the wish button below is offered instead.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .then(if (wished) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("#$number", Modifier.padding(end = 8.dp), color = Night.muted, style = Type.number)
            Column(Modifier.weight(1f)) {
                // With no title from the library or the catalogue, the row reads "Not in your
                // library".
                Text(title ?: "Not in your library", color = Night.muted, style = MaterialTheme.typography.bodyMedium)
                if (wished) Text("On your wishlist", color = Night.candle, style = MaterialTheme.typography.bodySmall)
            }
            // The wish button needs both an unwished number and an onWish. The screen leaves
            // onWish null when there is no local reader.
            if (!wished && onWish != null) TextButton(onClick = onWish, content = ComposableSingletonsSeriesScreens.wishlistLabel)
        }
        HorizontalDivider(color = Night.plum)
    }
}

/** Sets how many volumes the series has; a blank total forgets it. */
@Composable
private fun TotalDialog(summary: SeriesSummary, scope: kotlinx.coroutines.CoroutineScope, library: Library, onDismiss: () -> Unit) {
    // The field starts with the current total, or is empty when none is set.
    var text by remember { mutableStateOf(summary.series.totalVolumes?.toString() ?: "") }
    val total = text.trim().toIntOrNull()
    // A blank field clears the total. Otherwise the trimmed text must be a whole number above
    // zero. " 12 " gives 12, while "0", "-3" and "abc" mark the field in error and disable Save.
    val valid = text.isBlank() || (total != null && total > 0)
    // Save closes the dialog first and then writes on the screen's scope. It passes null for a
    // blank field, so the total is forgotten.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsSeriesScreens.totalVolumesLabel,
        text = {
            OutlinedTextField(
                text, { text = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsSeriesScreens.volumesInSeriesLabel,
                isError = !valid,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                scope.launch { setTotalForSeries(library, summary, total) }
            }, enabled = valid) { Text("Save", color = Night.candle) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsSeriesScreens.cancelLabel) },
        containerColor = Night.dusk,
    )
}

/** Picks which of the [missing] volume numbers go on the wishlist; all are picked to start with. */
@Composable
private fun WishDialog(missing: List<Int>, wishing: androidx.compose.runtime.MutableState<Boolean>, onWish: (List<Int>) -> Unit) {
    // This holds the picked numbers, all of missing to start with; tapping a chip removes its
    // number or adds it back.
    var picked by remember { mutableStateOf(missing.toSet()) }
    // Confirm passes the picked numbers in their order in missing, and it is disabled when none
    // are picked. Dismissing only clears the wishing flag.
    AlertDialog(
        onDismissRequest = { wishing.value = false },
        title = { Text("Wish missing volumes") },
        text = {
            ChipFlowRow {
                missing.forEach { n ->
                    SpineChip("#$n", n in picked, { picked = if (n in picked) picked - n else picked + n })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onWish(missing.filter { it in picked }) }, enabled = picked.isNotEmpty(), content = ComposableSingletonsSeriesScreens.wishlistLabel)
        },
        dismissButton = { TextButton(onClick = { wishing.value = false }, content = ComposableSingletonsSeriesScreens.cancelLabel) },
        containerColor = Night.dusk,
    )
}
