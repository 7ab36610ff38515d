/*
 * Renders the library's activity log as a filterable list grouped by calendar day. The screen
 * collects activities and members as state, keeps the member and group filters in saveable state,
 * and filters then groups by local day on each recomposition. Each day becomes a heading followed
 * by rows, whose text comes from sentence and whose icon comes from iconFor. Tapping a row with a
 * work looks up the library's copy in a coroutine, then opens either that copy or the bare work.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.ActivityGroup
import nl.zalvoto.spinebound.shared.ActivityItem
import nl.zalvoto.spinebound.shared.ActivityKind
import nl.zalvoto.spinebound.shared.ActivitySource
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.RemovalReason

/**
 * The zone is read on every call, so day grouping, headings and row times all follow the device's
 * current default zone.
 */
private fun getZone(): ZoneId = ZoneId.systemDefault()
/**
 * Converts epoch milliseconds to a local calendar date, which serves as the grouping key for the
 * day sections.
 */
private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(getZone()).toLocalDate()

/** "Today" / "Yesterday" / "Monday 11 November" — year joins in once it's not the current one. */
private fun dayHeading(day: LocalDate, today: LocalDate): String = when (day) {
    // The when matches by LocalDate equality. A date two days back reaches the else branch and
    // gets a weekday heading, and a date from last year also gets the year.
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    else -> day.format(
        englishDate("EEEE d MMMM" + if (day.year != today.year) " yyyy" else ""),
    )
}

/**
 * Returns path strings for StrokeIcon. Several kinds share one icon, and the when is exhaustive,
 * so a new kind will not compile until it is mapped here.
 */
private fun iconFor(kind: ActivityKind): List<String> = when (kind) {
    ActivityKind.ADDED, ActivityKind.IMPORTED -> listOf("M12 5v14M5 12h14")
    ActivityKind.STARTED -> listOf("M8 5l11 7-11 7z")
    ActivityKind.FINISHED -> listOf("M5 13l4 4L19 7")
    ActivityKind.WISHED -> listOf("M12 21l-1.5-1.4C5.4 15 2 12 2 8.5 2 5.4 4.4 3 7.5 3c1.7 0 3.4.8 4.5 2.1C13.1 3.8 14.8 3 16.5 3 19.6 3 22 5.4 22 8.5c0 3.5-3.4 6.5-8.5 11.1z")
    ActivityKind.LENT -> listOf("M5 12h14M13 6l6 6-6 6")
    ActivityKind.BORROWED, ActivityKind.RETURNED -> listOf("M19 12H5M11 6l-6 6 6 6")
    ActivityKind.ARCHIVED -> listOf("M4 7h16v3H4zM6 10v9h12v-9M10 14h4")
    ActivityKind.EDITED -> listOf("M4 20h4L19 9l-4-4L4 16zM13 7l4 4")
}

/** The chip labels. */
private fun groupLabel(group: ActivityGroup): String = when (group) {
    ActivityGroup.ADDED -> "Added"
    ActivityGroup.READING -> "Reading"
    ActivityGroup.WISHLIST -> "Wishlist"
    ActivityGroup.LOANS -> "Loans"
    ActivityGroup.ARCHIVE -> "Archive"
    ActivityGroup.EDITS -> "Edits"
}

/** One line per activity; the work title is set in semibold. */
private fun sentence(item: ActivityItem): AnnotatedString = buildAnnotatedString {
    // Local helper that appends its text inside a semibold span of the string being built.
    fun bold(s: String) = withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(s) }
    val a = item.activity
    val who = item.member?.name ?: "Someone"
    // With no work the title is empty, so bold appends nothing and the sentence runs without a
    // title.
    val title = item.work?.title.orEmpty()
    when (a.kind) {
        ActivityKind.ADDED -> { append("$who added "); bold(title) }
        ActivityKind.IMPORTED -> append("Imported ${a.detail}")
        ActivityKind.STARTED -> { append("$who started "); bold(title) }
        ActivityKind.FINISHED -> { append("$who finished "); bold(title) }
        ActivityKind.WISHED -> {
            // With a member the phrase becomes "<name>'s wishlist"; without one it reads "the
            // wishlist".
            bold(title); append(" added to ${item.member?.name?.let { "$it's" } ?: "the"} wishlist")
        }
        ActivityKind.LENT -> { bold(title); append(" lent to ${a.detail}") }
        ActivityKind.BORROWED -> { append("$who borrowed "); bold(title); append(" from ${a.detail}") }
        ActivityKind.RETURNED -> { bold(title); append(" returned (${a.detail})") }
        ActivityKind.ARCHIVED -> {
            bold(title)
            // The detail is read as a RemovalReason constant name. A null detail or an unknown
            // name leaves the suffix empty instead of throwing.
            val reason = a.detail?.let { d -> runCatching { RemovalReason.valueOf(d) }.getOrNull() }?.let {
                " (${reasonLabel(it)})"
            } ?: ""
            append(" archived$reason")
        }
        // An edit with no work title is attributed to "Library", then followed by its detail.
        ActivityKind.EDITED -> { if (title.isNotEmpty()) bold(title) else append("Library"); append(" · ${a.detail}") }
    }
}

// ---------------- Screen ----------------

@Composable
fun ActivityScreen(
    library: Library,
    onBack: () -> Unit,
    /** Opens the library's copy of a work. */
    onOpenBook: (id: String) -> Unit,
    /** Only used when that work has no copy in the library. */
    onOpenWork: (workId: String) -> Unit,
) {
    // Both flows start as empty lists, so the first frame shows the "Nothing has happened yet"
    // text until real data arrives.
    val activities by library.activity().collectAsState(emptyList())
    val members by library.members.collectAsState(emptyList())
    // Saveable state keeps the selected member id and group across configuration changes; null
    // means no filter.
    var memberFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var groupFilter by rememberSaveable { mutableStateOf<ActivityGroup?>(null) }
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now(getZone()) }

    // Both filters must pass. The !! is needed because a delegated var cannot be smart-cast after
    // the null check.
    val filtered = activities.filter {
        (memberFilter == null || it.activity.memberId == memberFilter) &&
            (groupFilter == null || it.activity.kind in groupFilter!!.kinds)
    }
    // groupBy keeps first-occurrence order, so day sections and the rows inside them follow the
    // order of the activity list.
    val byDay = filtered.groupBy { dayOf(it.activity.at) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        // The -8dp offset pulls the back button partly into the 20dp horizontal padding.
        Column(Modifier.offset(x = (-8).dp).padding(top = 8.dp)) {
            BackButton(onBack)
        }
        Text("Activity", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.size(10.dp))

        ChipFlowRow {
            SpineChip("Everyone", memberFilter == null, { memberFilter = null })
            // Tapping a member chip always selects that member; only the "Everyone" chip clears
            // the filter.
            members.forEach { SpineChip(it.name, memberFilter == it.id, { memberFilter = it.id }) }
        }
        ChipFlowRow(Modifier.padding(top = Gap.group)) {
            SpineChip("All", groupFilter == null, { groupFilter = null })
            // One chip per ActivityGroup entry, in declaration order.
            ActivityGroup.entries.forEach {
                SpineChip(groupLabel(it), groupFilter == it, { groupFilter = it })
            }
        }
        Spacer(Modifier.size(Gap.group))

        // Tells an empty log apart from a log whose entries are all hidden by the filters.
        if (filtered.isEmpty()) {
            Text(
                if (activities.isEmpty())
                    "Nothing has happened yet. Adding, reading, wishing, lending and archiving books shows up here."
                else "Nothing matches.",
                color = Night.muted,
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Day keys carry a "day-" prefix so they stay apart from the per-row activity id
                // keys; those ids must be unique across the whole list.
                byDay.forEach { (day, items) ->
                    item(key = "day-$day") {
                        SectionTitle(dayHeading(day, today), Modifier.padding(top = 10.dp))
                    }
                    items(items, key = { it.activity.id }) { row ->
                        ActivityRow(
                            row,
                            // Rows without a work aren't clickable.
                            Modifier.clickable(enabled = row.activity.workId != null, role = Role.Button) {
                                // Re-checks workId because the click lambda sees it as nullable
                                // even though the modifier is disabled when it is null.
                                row.activity.workId?.let { workId ->
                                scope.launch {
                                    // copyOfWork is a suspend call, so it runs in the
                                    // composition's scope, which is cancelled when the screen
                                    // leaves composition.
                                    val book = library.copyOfWork(workId)
                                    if (book != null) onOpenBook(book) else onOpenWork(workId)
                                }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one activity as an icon, an optional cover, the sentence and a muted meta line.
 */
@Composable
private fun ActivityRow(item: ActivityItem, modifier: Modifier) {
    val a = item.activity
    val time = Instant.ofEpochMilli(a.at).atZone(getZone()).format(englishDate("HH:mm"))
    // listOfNotNull drops a missing member name and the source label when the source does not
    // match, so a typical result is "name · 14:05".
    val meta = listOfNotNull(
        item.member?.name,
        time,
        "via Claude".takeIf { a.source == ActivitySource.CLAUDE },
    ).joinToString(" · ")

    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StrokeIcon(Night.candle, iconFor(a.kind), 20.dp)
        // The 36×54dp cover appears only when the activity has a work.
        item.work?.let {
            Cover(it.coverUrl, it.title, it.authors.joinToString(), 36.dp, 54.dp, it.coverHash)
        }
        // weight(1f) gives the text column all the width left after the icon and cover.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(sentence(item), color = Night.text, style = MaterialTheme.typography.bodyMedium)
            Text(meta, color = Night.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
