/*
 * Builds the home screen of a shared book library from the Library's flows. It collects the shelf,
 * all copies and the members, counts the copies that are not borrowed, and lays out one scrolling
 * column: header, caller content, an arched bookcase card with the count, format chips and
 * ownership bar, then loan, activity and series entries. Every tap is handed to a callback
 * parameter. heroLabels supplies HomeHero's wording, ShelfHomeScreen builds the segments that
 * OwnershipBar draws, and HomeSeries collects its own flows from the same Library.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.CopyState
import nl.zalvoto.spinebound.shared.HomeCount
import nl.zalvoto.spinebound.shared.Library
import androidx.compose.runtime.getValue
import nl.zalvoto.spinebound.shared.seriesSummaries
import nl.zalvoto.spinebound.shared.continueSeries
import nl.zalvoto.spinebound.shared.biggestGap
import nl.zalvoto.spinebound.shared.LoanDirection
import nl.zalvoto.spinebound.shared.Medium
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.homeCount
import nl.zalvoto.spinebound.shared.openLoan
import nl.zalvoto.spinebound.shared.ownershipCombinations
import nl.zalvoto.spinebound.shared.ownershipPerPerson
import nl.zalvoto.spinebound.shared.state

@Composable
fun ShelfHomeScreen(
    library: Library, setting: HomeCountSetting, extras: @Composable () -> Unit = {},
    onFormat: (Medium) -> Unit, onBrowse: () -> Unit, onSeries: (String) -> Unit,
    onAllSeries: () -> Unit, onSettings: () -> Unit, onLoans: () -> Unit,
    onSearch: () -> Unit, onActivity: () -> Unit, onReaders: () -> Unit
) {
    // The shelf flow starts as null, so nothing at all is drawn until it emits. The copies and
    // members flows start as empty lists and draw at once.
    val shelf = library.shelf.collectAsState(null).value ?: return
    val copies = library.allCopies.collectAsState(emptyList()).value
    val members = library.members.collectAsState(emptyList()).value
    // Copies whose state is BORROWED are left out before counting, so the hero number and the
    // format chips cover only the rest. The loan summary further down still reads the full copies
    // list.
    val itemsOnShelf = copies.filter { it.copy.state() != CopyState.BORROWED }
    // The setting's counted media and titleOnce flag are passed to homeCount unchanged. Its result
    // feeds both HomeHero and HomeFormatChips.
    val home = homeCount(itemsOnShelf, setting.counted, setting.titleOnce)

    // The whole stack (ShelfHeader -> HomeSeries) scrolls as one.
    Box(modifier = Modifier.fillMaxSize()) {
        // HomeSky comes first in the Box, so it is drawn behind the refresh box and the scrolling
        // column.
        HomeSky()
        // Pull anywhere on the bookcase to refresh.
        SyncRefreshBox(modifier = Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                ShelfHeader(members, onReaders, onSearch, onSettings)

                // Caller-supplied content above the bookcase.
                Box(Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp)) { extras() }

                Column(
                    Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    // The bookcase cabinet: an arched hero card.
                    Surface(
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 120.dp, topEnd = 120.dp, bottomEnd = 22.dp, bottomStart = 22.dp), color = Night.dusk,
                        border = BorderStroke(1.dp, Night.border)
                    ) {
                        Column(
                            Modifier.padding(start = 20.dp, top = 30.dp, end = 20.dp, bottom = 18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The hero's "Change" hint uses the same onSettings callback as the
                            // header's settings button.
                            HomeHero(home, setting.counted, onSettings)
                            HomeFormatChips(home, onFormat)
                            // The ownership bar is skipped when the shelf is empty, so
                            // OwnershipBar never gets a list built from an empty shelf.
                            if (shelf.isNotEmpty()) {
                                val memberById = members.associateBy { it.id }
                                // More than two readers: one segment per reader.
                                // Otherwise: one segment per combination of owners.
                                val segments = if (members.size > 2) {
                                    // Ids with no matching member are dropped by mapNotNull. An
                                    // owner missing from the members list therefore adds no
                                    // segment, and its copies are not shown in the bar.
                                    ownershipPerPerson(shelf).mapNotNull { (memberId, count) ->
                                        memberById[memberId]?.let { OwnershipSegment(it.name, parseColor(it.color), count) }
                                    }
                                } else {
                                    // Unknown owner ids are dropped here as well. A combination
                                    // with no known owners ends up with an empty list, which
                                    // comboLabel labels "Both" and comboColor paints Night.text.
                                    ownershipCombinations(shelf).map { combo ->
                                        val owners = combo.ownerIds.mapNotNull { memberById[it] }
                                        OwnershipSegment(comboLabel(owners, members.size), comboColor(owners), combo.copies)
                                    }
                                }
                                OwnershipBar(segments)
                            }
                            Row(
                                Modifier.clickable(role = Role.Button, onClick = onBrowse).heightIn(min = 44.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Browse all books", color = Night.candle, style = Type.action)
                                StrokeIcon(Night.candle, listOf("M9 5l7 7-7 7"), size = 16.dp)
                            }
                        }
                    }
                }

                // Active-loan summary
                val today = remember { todayUtc() }
                // Copies without an open loan give null and are skipped. The row below appears
                // only when at least one loan is open.
                val openLoans = copies.mapNotNull { it.openLoan }
                if (openLoans.isNotEmpty()) {
                    val lentOut = openLoans.count { it.direction == LoanDirection.LENT_OUT }
                    // Overdue is counted across both directions, so one loan can appear in two
                    // counts. For example, two lent-out loans with one of them overdue read "2
                    // lent out · 1 overdue".
                    val overdue = openLoans.count { it.isOverdue(today) }
                    val borrowed = openLoans.count { it.direction == LoanDirection.BORROWED }
                    Row(
                        Modifier.padding(horizontal = 20.dp).clickable(role = Role.Button, onClick = onLoans).heightIn(min = 44.dp),
                        Arrangement.Start,
                        Alignment.CenterVertically
                    ) {
                        // Zero counts are dropped before joining. One lent-out loan and one
                        // borrowed loan, neither overdue, read "1 lent out · 1 borrowed".
                        Text(listOfNotNull(
                            lentOut.takeIf { it > 0 }?.let { "$it lent out" },
                            overdue.takeIf { it > 0 }?.let { "$it overdue" },
                            borrowed.takeIf { it > 0 }?.let { "$it borrowed" }
                        ).joinToString(" · "), color = Night.candle, style = Type.action)
                        StrokeIcon(Night.candle, listOf("M9 5l7 7-7 7"), size = 16.dp)
                    }
                }

                // Activity entry point
                Row(
                    Modifier.padding(horizontal = 20.dp).clickable(role = Role.Button, onClick = onActivity).heightIn(min = 44.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically
                ) {
                    Text("Recent activity", color = Night.candle, style = Type.action)
                    StrokeIcon(Night.candle, listOf("M9 5l7 7-7 7"), size = 16.dp)
                }

                // HomeSeries returns without drawing anything when no series summaries exist,
                // which leaves the activity link as the last row.
                HomeSeries(library, onSeries, onAllSeries)
            }
        }
    }
}

/** Home header: logo and wordmark, reader avatars, search and settings. */
@Composable fun ShelfHeader(
    members: List<Member>, onReaders: () -> Unit, onSearch: () -> Unit, onSettings: () -> Unit
) {
    val avatarSize = 36.dp
    // avatarStep is the width each avatar after the first adds to the stack, because neighbouring
    // avatars overlap by avatarOverlap.
    val avatarStep = avatarSize - avatarOverlap

    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        LogoMark()
        Wordmark(Modifier.padding(start = 8.dp))
        // Takes the remaining width, so the avatar stack sits at the end next to the icons.
        BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // At most three readers; when they don't fit, the last slot goes to an overflow count.
            val shown = members.take(3)
            // 8dp of the measured width is held back, and the rest is what the avatar stack may
            // use.
            val available = maxWidth - 8.dp
            // The first avatar takes its full size and each further one takes one step. With 92dp
            // available and a 28dp step, (92 − 36) / 28 truncates to 2, giving 3 slots. At least
            // one slot is kept even when the space is narrower than one avatar.
            val capacity = (((available - avatarSize) / avatarStep).toInt() + 1).coerceAtLeast(1)
            // Overflow compares all members, not only the first three. With 4 members and a
            // capacity of 5, min(5, 3) is 3 and 4 > 3, so overflow is true; visible keeps all 3
            // shown avatars and hidden is 1. With 2 members and a capacity of 1, visible is empty
            // and hidden is 2.
            val overflow = members.size > minOf(capacity, shown.size)
            val visible = if (overflow) shown.take((capacity - 1).coerceAtLeast(0)) else shown
            val hidden = if (overflow) members.size - visible.size else 0
            Box(
                Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(22.dp))
                    .clickable(role = Role.Button, onClick = onReaders)
                    .semantics { contentDescription = "Readers" }
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) { AvatarStack(visible, hiddenCount = hidden) }
        }
        SearchIconButton(onSearch)
        Box(
            Modifier.padding(start = 6.dp).size(44.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onSettings)
                .semantics { contentDescription = "Settings" },
            contentAlignment = Alignment.Center
        ) { StrokeIcon(Night.muted, listOf("M20 7h-9", "M14 17H5", "M14 17a3 3 0 1 0 6 0a3 3 0 1 0 -6 0", "M4 7a3 3 0 1 0 6 0a3 3 0 1 0 -6 0")) }
    }
}

// A single owner is labelled by name (with "only" when there are other readers); several owners are "Both".
private fun comboLabel(owners: List<Member>, memberCount: Int) =
    if (owners.size == 1 && memberCount > 1) "${owners.first().name} only" else if (owners.size == 1) owners.first().name else "Both"

/**
 * A single owner gets their own colour. Two or more owners, or none, get Night.text.
 */
private fun comboColor(owners: List<Member>) =
    if (owners.size == 1) parseColor(owners.first().color) else Night.text

/**
 * copies is used both as the legend number and as the spine's layout weight.
 */
private data class OwnershipSegment(val label: String, val color: Color, val copies: Int)

/** Ownership breakdown drawn as a row of book spines of cycling heights on a candle
 *  shelf line, with a legend of labels and counts below.
 */
@Composable private fun OwnershipBar(segments: List<OwnershipSegment>) {
    /**
     * Spine heights repeat every three segments, so the fourth segment is 36dp tall again. The
     * 37dp row holds the tallest spine.
     */
    val heights = listOf(36, 30, 33)
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // TalkBack reads the whole bar as one description, for example "Ownership: Both 12, Ann
        // only 3".
        Column(Modifier.fillMaxWidth().semantics { contentDescription = "Ownership: " + segments.joinToString { "${it.label} ${it.copies}" } }) {
            Row(
                Modifier.fillMaxWidth().height(37.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom
            ) {
                // Each spine's width is in proportion to its copy count. Segments of 6 and 2
                // copies split the row three quarters to one quarter, after the 2dp gaps.
                segments.forEachIndexed { index, segment ->
                    Box(
                        Modifier.weight(segment.copies.toFloat()).height(heights[index % heights.size].dp)
                            .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                            .background(segment.color)
                    )
                }
            }
            // The 3dp candle line is drawn under the spines as the shelf they stand on.
            Box(Modifier.fillMaxWidth().height(3.dp).background(Night.candle))
        }
        ChipFlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally)) {
            segments.forEach { segment ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(segment.color))
                    Text("${segment.label} ${segment.copies}", color = Night.secondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The hero's eyebrow and noun, depending on which formats are counted and whether
 * any digital copies are present.
 */
fun heroLabels(count: HomeCount, counted: Set<Medium>): Pair<String, String> {
    // The total follows whatever homeCount counted, so n is the number shown in the hero.
    val n = count.total
    // getValue throws if the copies map has no EBOOK or AUDIOBOOK entry, so the map has to hold a
    // key for both.
    val digital = count.copies.getValue(Medium.EBOOK) + count.copies.getValue(Medium.AUDIOBOOK)
    return when {
        // The branch order decides the wording. Only-physical always gives "bookcase". Physical
        // counted with no digital copies present gives "shelf" even when other formats are also
        // counted; for example, counting {PHYSICAL, EBOOK} with 0 digital copies gives "Your shelf
        // holds" / "books". n == 1 picks the singular noun.
        counted == setOf(Medium.PHYSICAL) -> "Your bookcase holds" to if (n == 1) "physical book" else "physical books"
        digital == 0 && Medium.PHYSICAL in counted -> "Your shelf holds" to if (n == 1) "book" else "books"
        counted == setOf(Medium.EBOOK) -> "Your library holds" to if (n == 1) "ebook" else "ebooks"
        counted == setOf(Medium.AUDIOBOOK) -> "Your library holds" to if (n == 1) "audiobook" else "audiobooks"
        else -> "Your library holds" to if (n == 1) "book" else "books"
    }
}

/**
 * The hero count with its eyebrow and noun. When not every format is counted, a
 * tappable hint lists the counted formats and calls [onChange].
 */
@Composable fun HomeHero(count: HomeCount, counted: Set<Medium>, onChange: () -> Unit) {
    // The eyebrow, number and noun are emitted straight into the caller's centred Column, with no
    // layout of their own.
    val (eyebrow, noun) = heroLabels(count, counted)
    Eyebrow(eyebrow)
    Text(count.total.toString(), color = Night.starlight, style = Type.statHero)
    Text(noun, color = Night.muted, style = MaterialTheme.typography.bodyMedium)
    // The hint appears only while at least one Medium is left out of the count.
    if (counted != Medium.entries.toSet()) {
        Row(Modifier.clickable(role = Role.Button, onClick = onChange).heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
            // The counted formats are listed in enum order, not in the set's iteration order.
            val list = Medium.entries.filter { it in counted }.joinToString(" · ") { it.label(lowercase = true) }
            Text("Counting: $list · ", color = Night.muted, style = MaterialTheme.typography.bodySmall)
            Text("Change", color = Night.candle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Each chip shows one format's count and calls onFormat with that Medium.
 */
@Composable fun HomeFormatChips(count: HomeCount, onFormat: (Medium) -> Unit) {
    // getValue is called for every Medium, so the count's copies map needs a key for each entry.
    val present = Medium.entries.filter { count.copies.getValue(it) > 0 }
    // A count that holds only physical copies shows no chips, since a single physical chip would
    // repeat the hero.
    if (present.any { it != Medium.PHYSICAL }) {
        ChipFlowRow(horizontalArrangement = Arrangement.spacedBy(Gap.item, Alignment.CenterHorizontally)) {
            // The count is passed to label so the format name is pluralised to match the number.
            present.forEach { m -> SpineChip("${count.copies.getValue(m)} ${m.label(lowercase = true, count = count.copies.getValue(m))}", false, onClick = { onFormat(m) }) }
        }
    }
}

/**
 * The series part of the home screen: the series the local reader is partway through, each with
 * the volume that comes next, then the series with the biggest gap, and a link to every series.
 * Nothing shows while no book belongs to a series.
 */
@Composable
fun HomeSeries(library: Library, onSeries: (String) -> Unit, onAllSeries: () -> Unit) {
    val browse by library.browse.collectAsState(emptyList())
    val allSeries by library.series.collectAsState(emptyList())
    val members by library.members.collectAsState(emptyList())
    val me by library.localMember.collectAsState(null)
    // The summaries are recomputed only when the series list or the browse list changes, not on
    // every recomposition.
    val summaries = remember(allSeries, browse) { seriesSummaries(allSeries, browse) }
    if (summaries.isEmpty()) return
    // At most three series to go on with; the gap is left out when it is one of them.
    val going = me?.let { continueSeries(summaries, it.id) }.orEmpty().take(3)
    // The gap series is left out when it is already one of the continued series, so no series is
    // listed twice.
    val gap = biggestGap(summaries)?.takeIf { g -> going.none { it.summary.series.id == g.series.id } }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
        SectionTitle("Series")
        going.forEach { next ->
            SeriesRow(next.summary, members, me?.id, onSeries)
            // The hint names the next volume's title, reached through the next item's work.
            Text("Next: ${next.next.item.work.title}", color = Night.muted, style = MaterialTheme.typography.bodySmall)
        }
        gap?.let { summary ->
            SeriesRow(summary, members, me?.id, onSeries)
            // The number passed on is the size of the series progress's missing list.
            Text("Missing ${booksLabel(summary.progress.missing.size)}", color = Night.muted, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier.clickable(role = Role.Button, onClick = onAllSeries).heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "All series" link is always shown once any summary exists, even when neither a
            // continued series nor a gap is listed.
            Text("All series", color = Night.candle, style = Type.action)
            StrokeIcon(Night.candle, listOf("M9 5l7 7-7 7"), size = 16.dp)
        }
    }
}
