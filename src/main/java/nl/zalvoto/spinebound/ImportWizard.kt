/*
 * Builds the import wizard as one lazy list that either offers a source and file or reviews the
 * newest import run. A picked document goes to pickImportFile along with the source, reader,
 * summary and step holders. Committing goes to commitImportInBackground with the busy flag and
 * both summary holders. The newest run's rows arrive as a flow keyed on the run id. A decision
 * counter, raised after each launched action, is a produceState key, so the Bookshelf decisions
 * are loaded again. Failures from picking or committing land in one problem line at the end of the
 * list.
 */
package nl.zalvoto.spinebound

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.CommitSummary
import nl.zalvoto.spinebound.shared.GoodreadsPreview
import nl.zalvoto.spinebound.shared.GoodreadsSummary
import nl.zalvoto.spinebound.shared.ImportDecisions
import nl.zalvoto.spinebound.shared.ImportRow
import nl.zalvoto.spinebound.shared.ImportRowStatus
import nl.zalvoto.spinebound.shared.ImportRun
import nl.zalvoto.spinebound.shared.ImportRunStatus
import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.MissingDecision
import nl.zalvoto.spinebound.shared.ReadFlagChoice
import nl.zalvoto.spinebound.shared.TagMeaning

/**
 * Settings → Import. Step 0 picks the source (a Bookshelf export, or one reader's Goodreads
 * history) and the file. Step 1 shows the newest run: a Bookshelf run is matched in the
 * background by [ImportWorker], then reviewed row by row with its tag, read-flag and owner
 * decisions; a Goodreads run previews the reads it adds. Committing shows what was added.
 */
@Composable
fun ImportWizardScreen(app: SpineboundApp, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val importer = app.importer
    // Starts at 0, which shows the source panel. In the code here, only pickImportFile is handed
    // this holder, so the step changes only through that call.
    val step = remember { mutableIntStateOf(0) }
    val source = remember { mutableStateOf(ImportSource.BOOKSHELF) }
    val readerId = remember { mutableStateOf<String?>(null) }
    val goodreadsSummary = remember { mutableStateOf<GoodreadsSummary?>(null) }
    val bookshelfSummary = remember { mutableStateOf<CommitSummary?>(null) }
    // Holds the Goodreads choice for reads that differ: false keeps the reads recorded here, and
    // true replaces them. The holder itself is passed to commitImportInBackground, so the commit
    // reads the choice current at that moment.
    val commitOverwrite = remember { mutableStateOf(false) }
    val committing = remember { mutableStateOf(false) }
    // Cleared at the start of each pick and set by a failed pick or a failed commit. It is not
    // cleared when a commit starts, so an old message can stay up beside a new attempt.
    var problem by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf(ReviewFilter.ALL) }
    // Starts as an empty list until the flow emits, so on the first frame the reader chips are
    // empty and no tag is taken for a reader's name.
    val members by app.library.members.collectAsState(emptyList())
    // Runs come newest first, so the file just picked is the first one.
    val run = importer.runs.collectAsState(emptyList()).value.firstOrNull()
    // Keyed on run?.id, so a newer run swaps in its own rows flow. For example, picking a second
    // file makes a run with a new id, and its rows replace the old ones. With no run, an empty
    // flow keeps the list empty.
    val rows = remember(run?.id) { run?.let { importer.rows(it.id) } ?: flowOf(emptyList()) }.collectAsState(emptyList()).value
    // OpenDocument gives null when the picker is dismissed, and then nothing runs and the current
    // state is kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            try {
                problem = null
                bookshelfSummary.value = null
                pickImportFile(uri, importer, context, source, readerId, goodreadsSummary, step)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the screen's scope is not reported as an unreadable
                // file.
                throw e
            } catch (e: Exception) {
                // A thrown exception with no message still gets a readable line.
                problem = e.message ?: "Couldn't read that file."
            }
        }
    }
    // Each decision bumps this, so the decisions and plans below are read again.
    var decided by remember { mutableIntStateOf(0) }
    // The counter rises only after block returns normally, so the next reload sees the change
    // already written. A block that throws leaves the counter where it was.
    val launch: (suspend () -> Unit) -> Unit = { block -> scope.launch { block(); decided++ } }
    // The write itself outlasts leaving the screen (commitImportInBackground); the busy flag clears when it settles.
    fun commit() {
        // Set before the coroutine starts, so both commit buttons show "Adding…" and disable on
        // this same frame, before a second tap can land.
        committing.value = true
        scope.launch {
            try {
                // The holders themselves are passed rather than their values, so the call can fill
                // in a summary and clear the committing flag itself.
                commitImportInBackground(source.value == ImportSource.GOODREADS, importer, run, commitOverwrite, goodreadsSummary, bookshelfSummary, committing)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                problem = "Couldn't add the books (${e.message})."
            }
        }
    }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        item {
            BackButton(onBack)
            Text("Import", style = MaterialTheme.typography.headlineMedium)
        }
        // The source panel also shows while no run exists, for example before the first pick or
        // while the runs flow is still empty, whatever the step holds.
        if (step.intValue == 0 || run == null) {
            item {
                ImportSourcePanel(source.value, { source.value = it }, members, readerId.value, { readerId.value = it }) {
                    picker.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain"))
                }
            }
        } else if (source.value == ImportSource.GOODREADS) {
            // Both sources share the same commit(), and the source value decides which kind of
            // commit runs.
            item { GoodreadsPanel(app, run, commitOverwrite.value, { commitOverwrite.value = it }, goodreadsSummary.value, committing.value, ::commit) }
            goodreadsSummary.value?.failed?.takeIf { it.isNotEmpty() }?.let { failed ->
                item(content = ComposableSingletonsImportWizardKt.notAddedHeader)
                // Each failed entry is a plain string, shown under the header only when the list
                // is not empty.
                items(failed) { Text(it, color = Night.muted) }
            }
        } else {
            // The decided counter is passed in so that BookshelfDecisions can use it as a reload
            // key.
            item { BookshelfDecisions(app, run, rows, members, decided, launch) }
            item {
                // While a Bookshelf summary is held, it replaces the progress line and its button.
                // In the code here, it is cleared when a new file is picked.
                bookshelfSummary.value?.let { SummaryText(it) } ?: BookshelfProgress(run, rows, committing.value, ::commit)
            }
            bookshelfSummary.value?.failed?.takeIf { it.isNotEmpty() }?.let { failed ->
                item(content = ComposableSingletonsImportWizardKt.notAddedHeader)
                items(failed) { Text(it, color = Night.muted) }
            }
            // Filtering happens here, before the rows reach the list. The filter chips are still
            // drawn even when no row passes.
            reviewRows(rows.filter { it.status in filter.statuses() }, filter, { filter = it }, launch, importer)
        }
        problem?.let { item { Text(it, color = Night.error) } }
    }
}

/** Step 0: which export, whose reads for Goodreads, and the file. */
@Composable
private fun ImportSourcePanel(
    source: ImportSource,
    onSource: (ImportSource) -> Unit,
    members: List<Member>,
    readerId: String?,
    onReader: (String) -> Unit,
    onPick: () -> Unit,
) {
    Panel(spacing = 12.dp) {
        ReaderChoice("Bookshelf export: books, owners and tags", source == ImportSource.BOOKSHELF) { onSource(ImportSource.BOOKSHELF) }
        ReaderChoice("Goodreads: one reader's read dates and ratings", source == ImportSource.GOODREADS) { onSource(ImportSource.GOODREADS) }
        if (source == ImportSource.GOODREADS) {
            Text("Whose reading history is it?", color = Night.muted)
            ChipFlowRow {
                // These are radio chips: the selected one is the member whose id equals readerId.
                // Switching the source back to Bookshelf leaves readerId as it was.
                members.forEach { SpineChip(it.name, it.id == readerId, { onReader(it.id) }, radio = true) }
            }
        }
        // A Goodreads history belongs to one reader, so the file waits for that choice.
        PillButton(
            "Choose the CSV file",
            Modifier.fillMaxWidth(),
            enabled = source == ImportSource.BOOKSHELF || readerId != null,
            onClick = onPick,
        )
    }
}

/** The Goodreads preview: how many books get reads, and what to do with reads that differ. */
@Composable
private fun GoodreadsPanel(
    app: SpineboundApp,
    run: ImportRun,
    overwrite: Boolean,
    onOverwrite: (Boolean) -> Unit,
    summary: GoodreadsSummary?,
    committing: Boolean,
    onCommit: () -> Unit,
) {
    // Keyed on the run id and the summary, so the preview is fetched again once a commit stores a
    // summary. Until it loads, the counts line is missing but the button is already shown.
    val preview = produceState(null as GoodreadsPreview?, run.id, summary) {
        value = app.importer.goodreadsPreview(run.id)
    }.value
    Panel(spacing = 12.dp) {
        Text(run.fileName, style = MaterialTheme.typography.titleMedium)
        if (summary != null) {
            Text("Added reads to ${summary.added} books; ${summary.already} already had them, ${summary.kept} kept their own.", color = Night.text)
            // Once a summary is held, the panel ends with the result, and no commit button is
            // drawn.
            return@Panel
        }
        preview?.let {
            Text("${it.readyToAdd} books get reads, ${it.alreadyThere} already have them, ${it.conflicts} differ.", color = Night.text)
            // The keep-or-replace choice appears only when some reads differ. Otherwise the commit
            // goes ahead with the overwrite value as it stands, false unless it was changed
            // earlier.
            if (it.conflicts > 0) {
                ReaderChoice("Keep the reads recorded here", !overwrite) { onOverwrite(false) }
                ReaderChoice("Replace them with Goodreads' reads", overwrite) { onOverwrite(true) }
            }
        }
        PillButton(if (committing) "Adding…" else "Add the reads", Modifier.fillMaxWidth(), enabled = !committing, onClick = onCommit)
    }
}

/** Matching progress and the commit button of a Bookshelf run. */
@Composable
private fun BookshelfProgress(run: ImportRun, rows: List<ImportRow>, committing: Boolean, onCommit: () -> Unit) {
    val pending = rows.count { it.status == ImportRowStatus.PENDING }
    Text(
        when (run.status) {
            // The text counts rows that are no longer pending. For example, 10 rows with 3 still
            // pending reads "Matching… 7 of 10".
            ImportRunStatus.STAGED, ImportRunStatus.RUNNING -> "Matching… ${rows.size - pending} of ${rows.size}"
            ImportRunStatus.PAUSED -> "Paused: ${run.message.orEmpty()}"
            // Only MATCHED and ACCEPTED rows count as ready, and review, unmatched and skipped
            // rows do not. For example, 6 matched and 1 accepted out of 10 reads "7 of 10 ready to
            // add".
            ImportRunStatus.DONE -> "${rows.count { it.status == ImportRowStatus.MATCHED || it.status == ImportRowStatus.ACCEPTED }} of ${rows.size} ready to add"
        },
        color = Night.text,
    )
    // With no rows at all, pending is 0, so the button is enabled as soon as committing is false.
    PillButton(
        if (committing) "Adding…" else "Add to the library",
        Modifier.fillMaxWidth(),
        // Rows still pending would be left out, so the commit waits for the matching.
        enabled = !committing && pending == 0,
        onClick = onCommit,
    )
}

@Composable
private fun SummaryText(summary: CommitSummary) {
    // The blocked clause appears only when blocked is above 0. For example, committed 5 and
    // blocked 2 reads "Added 5 books; 2 wait on a decision above."
    Text(
        "Added ${summary.committed} books" +
            (if (summary.blocked > 0) "; ${summary.blocked} wait on a decision above" else "") + ".",
        color = Night.sage,
    )
}

/**
 * The decisions a Bookshelf run waits on: what each unknown tag means, whose reading "read"
 * records, and who owns the books that name no owner.
 */
@Composable
private fun BookshelfDecisions(
    app: SpineboundApp,
    run: ImportRun,
    rows: List<ImportRow>,
    members: List<Member>,
    decided: Int,
    launch: (suspend () -> Unit) -> Unit,
) {
    val importer = app.importer
    // Keyed on the run, the rows and the decision counter, so both the matching progress and each
    // decision trigger a reload. While this is still null, the function returns and no panel is
    // drawn.
    val decisions = produceState(null as ImportDecisions?, run, rows, decided) {
        value = importer.decisions(run.id)
    }.value ?: return
    // Only MATCHED or ACCEPTED rows whose plan still misses an owner are collected, as import keys
    // for SetOwners.
    val unowned = produceState(emptyList<String>(), run, rows, decided) {
        value = rows.filter { it.status == ImportRowStatus.MATCHED || it.status == ImportRowStatus.ACCEPTED }
            .filter { MissingDecision.OWNER in importer.plan(it).missing }.map { it.importKey }
    }.value
    // A tag naming a reader is that reader's copy; the others need a meaning.
    val open = rows.flatMap { it.raw.tags }.distinct()
        .filter { tag -> tag !in decisions.tags && members.none { it.name.equals(tag, ignoreCase = true) } }
    // The read-flag question appears only while it is undecided and at least one row carries a
    // read mark, a rating, a start date or an end date.
    val readFlagAsked = decisions.readFlag == ReadFlagChoice.UNDECIDED &&
        rows.any { it.raw.read || it.raw.ratingQuarters != null || it.raw.startedAt != null || it.raw.endedAt != null }
    // When nothing is left to decide, the function returns and no panel is drawn.
    if (open.isEmpty() && !readFlagAsked && unowned.isEmpty()) return
    Panel(spacing = 12.dp) {
        open.forEach { tag ->
            Text("Tag “$tag”", style = MaterialTheme.typography.titleSmall)
            ChipFlowRow {
                // The new reader's colour is picked by member count modulo the palette size, so
                // colours repeat in turn. For example, with 5 colours and 7 members, the index is
                // 2.
                SpineChip("A reader", false, OwnerTagMeaningAction(launch, importer, run.id, tag) {
                    app.library.createMember(it, readerColors[members.size % readerColors.size])
                })
                SpineChip("A tag", false, { TagMeaningAction(launch, importer, run.id)(ImportTag(run.id, tag, TagMeaning.PLAIN_TAG)) })
                SpineChip("Ignore", false, { TagMeaningAction(launch, importer, run.id)(ImportTag(run.id, tag, TagMeaning.IGNORE)) })
            }
        }
        if (readFlagAsked) {
            Text("Who read the books marked read?", style = MaterialTheme.typography.titleSmall)
            ChipFlowRow {
                // Each chip names one member, whose id is recorded as the reader for every row
                // marked read.
                members.forEach { m -> SpineChip(m.name, false, { launch { importer.setReadFlag(run.id, ReadFlagChoice.MEMBER, m.id) } }) }
                SpineChip("Nobody", false, { launch { importer.setReadFlag(run.id, ReadFlagChoice.IGNORE) } })
            }
        }
        if (unowned.isNotEmpty()) {
            Text("Who owns the ${unowned.size} books without an owner?", style = MaterialTheme.typography.titleSmall)
            ChipFlowRow {
                // One tap gives all the listed unowned rows the same single owner in one launched
                // action.
                members.forEach { m -> SpineChip(m.name, false, { launch(SetOwners(importer, unowned, setOf(m.id))::invoke) }) }
            }
        }
    }
}

/** The rows of a Bookshelf run that [filter] shows, with accept, skip and undo. */
private fun LazyListScope.reviewRows(
    rows: List<ImportRow>,
    filter: ReviewFilter,
    onFilter: (ReviewFilter) -> Unit,
    launch: (suspend () -> Unit) -> Unit,
    importer: Importer,
) {
    // The lazy list needs unique keys. The fixed "filter" key must not equal any import key, and
    // import keys must not repeat.
    item(key = "filter") {
        ChipFlowRow(Modifier.padding(top = 8.dp)) {
            ReviewFilter.entries.forEach { SpineChip(it.label, filter == it, { onFilter(it) }, radio = true) }
        }
    }
    items(rows, key = { it.importKey }) { row ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${row.raw.cleanTitle} · ${row.raw.authors.joinToString()}", color = Night.text)
            // The chosen match comes before the first candidate. The pick is null when there is no
            // match or no candidates.
            val pick = row.match?.chosen ?: row.match?.candidates?.firstOrNull()
            pick?.let { Text("→ ${it.title} · ${it.authors.joinToString()}", color = Night.muted, style = MaterialTheme.typography.bodySmall) }
            ChipFlowRow {
                when (row.status) {
                    ImportRowStatus.NEEDS_REVIEW, ImportRowStatus.UNMATCHED -> {
                        // Accept is offered only when there is something to accept, while Skip is
                        // always offered.
                        if (pick != null) SpineChip("Accept", false, { launch { acceptImportRow(importer, row, pick) } })
                        SpineChip("Skip", false, { launch { importer.skip(row.importKey) } })
                    }
                    // Decided rows show as a selected chip, and tapping it reopens the row for
                    // review.
                    ImportRowStatus.ACCEPTED, ImportRowStatus.SKIPPED ->
                        SpineChip(if (row.status == ImportRowStatus.SKIPPED) "Skipped · undo" else "Accepted · undo", true, { launch { importer.reopen(row.importKey) } })
                    else -> Text(row.status.name.lowercase().replace('_', ' '), color = Night.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** The row statuses a filter shows. */
private fun ReviewFilter.statuses(): Set<ImportRowStatus> = when (this) {
    ReviewFilter.REVIEW -> setOf(ImportRowStatus.NEEDS_REVIEW)
    ReviewFilter.UNMATCHED -> setOf(ImportRowStatus.UNMATCHED)
    ReviewFilter.DECIDED -> setOf(ImportRowStatus.ACCEPTED, ImportRowStatus.SKIPPED)
    // PENDING and MATCHED rows appear only under ALL, because no other filter includes them.
    ReviewFilter.ALL -> ImportRowStatus.entries.toSet()
}
