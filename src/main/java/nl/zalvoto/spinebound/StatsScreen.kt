/*
 * Renders a scrollable stats screen from three Library flows (members, reading events and shelf),
 * each collected as Compose state that starts as an empty list until the flow emits. A saveable
 * toggle chooses between this year's millisecond range and no range at all, and that choice is
 * passed to readerStats for each member's headline numbers. Members are ordered by ownReaderFirst
 * using the local member's id, and each one gets a ReaderPanel built from the same events and
 * shelf. A list of authors computed by topAuthors over the shelf follows the panels.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlin.Pair
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Rating
import nl.zalvoto.spinebound.shared.ReadShare
import nl.zalvoto.spinebound.shared.ReaderStats
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.ownReaderFirst
import nl.zalvoto.spinebound.shared.readShares
import nl.zalvoto.spinebound.shared.readerStats
import nl.zalvoto.spinebound.shared.topAuthors

/** Inclusive lower bound and exclusive upper bound for this year, in local time. */
private fun thisYearMillis(): LongRange {
    // Uses the device's default zone, so the year boundary falls at local midnight rather than UTC
    // midnight.
    val zone = ZoneId.systemDefault()
    val year = LocalDate.now(zone).year
    val start = LocalDate.of(year, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Taking the start of the next year's first day avoids computing year length, so leap years
    // and clock shifts need no special case; for year Y the range runs from local midnight on 1
    // January of Y up to, but not including, local midnight on 1 January of Y+1.
    val end = LocalDate.of(year + 1, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()
    return start until end
}

/** Each member gets their own panel, followed by the most shelved authors. */
@Composable
fun StatsScreen(library: Library) {
    val members by library.members.collectAsState(initial = emptyList())
    val events by library.readingEvents.collectAsState(initial = emptyList())
    val shelf by library.shelf.collectAsState(initial = emptyList())
    // rememberSaveable keeps the toggle across recreation such as rotation, and it starts on this
    // year.
    var thisYear by rememberSaveable { mutableStateOf(true) }
    // Null means all time, the same value passed below for booksReadAllTime.
    val range = if (thisYear) thisYearMillis() else null
    // The local member's panel is listed first.
    val localMember by library.localMember.collectAsState(initial = null)
    // While localMember has not yet emitted, this is null, so ownReaderFirst receives a null id.
    val ownReader = localMember

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Stats", style = MaterialTheme.typography.headlineLarge, color = Night.text)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SpineChip("This year", selected = thisYear, onClick = { thisYear = true })
            SpineChip("All time", selected = !thisYear, onClick = { thisYear = false })
        }

        for (member in ownReaderFirst(members, ownReader?.id)) {
            // Only stats follows the toggle; both booksRead totals are computed on every
            // recomposition whichever chip is selected. Shares take no range, which matches the
            // panel's note that they are per book and all time.
            ReaderPanel(
                member = member,
                stats = readerStats(events, member.id, range),
                booksReadAllTime = readerStats(events, member.id, null).booksRead,
                booksReadThisYear = readerStats(events, member.id, thisYearMillis()).booksRead,
                shares = readShares(shelf, events, member.id)
            )
        }

        SectionTitle("Most shelved authors", modifier = Modifier.padding(top = 6.dp))
        // Each entry is a pair that is destructured below into an author name and a shelved book
        // count.
        val authors = topAuthors(shelf)
        // An empty result, for example from an empty shelf, shows a hint in place of an empty
        // panel.
        if (authors.isEmpty()) {
            Text(
                "Add books and their authors show up here.",
                color = Night.muted
            )
        } else {
            Panel(padding = 8.dp) {
                for ((name, booksOnShelf) in authors) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            name,
                            color = Night.text,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            "$booksOnShelf",
                            style = Type.number,
                            color = Night.starlight
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReaderPanel(
    member: Member,
    stats: ReaderStats,
    booksReadAllTime: Int,
    booksReadThisYear: Int,
    shares: Pair<ReadShare, ReadShare>
) {
    Panel(padding = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(member, size = 32.dp)
            Text(member.name, style = MaterialTheme.typography.titleMedium)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Text("${stats.booksRead}", style = Type.statLarge, color = Night.starlight)
            // The singular label is used only when exactly one book was read, so zero reads as
            // "books read".
            Text(
                if (stats.booksRead == 1) "book read" else "books read",
                color = Night.secondary,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        // Reads include re-reads, so this line appears only when the two differ; for example, 5
        // reads across 4 books shows "5 reads, re-reads included".
        if (stats.reads != stats.booksRead) {
            Text(
                "${stats.reads} reads, re-reads included",
                color = Night.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val avg = stats.averageQuarters
            // A null average stands for no rated reads, and the row then shows a placeholder
            // instead of stars.
            if (avg != null) {
                Stars(avg)
                Text(
                    "${Rating.format(avg)} average of ${stats.ratedReads} rated",
                    color = Night.secondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text("No ratings yet", color = Night.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Two frames of the same question: how much of the whole shelf you've
        // read, and how much of what you own you've read.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The first element of the pair is the shelf-wide share and the second is the share of
            // books the member owns.
            ShareTile("Library read", shares.first, Modifier.weight(1f))
            ShareTile("Own books read", shares.second, Modifier.weight(1f))
        }

        Text(
            "Per book, all time. Library is the shelf; own books are those you own a copy of.",
            color = Night.muted,
            style = MaterialTheme.typography.bodySmall
        )

        ChipFlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Statuses are walked in enum declaration order, and any status that is missing from
            // the map or has a count of zero is left out.
            for (status in ReadingStatus.entries) {
                val count = stats.statusCounts[status] ?: 0
                if (count > 0) {
                    Text(
                        "$count ${readingLabel(status).lowercase()}",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Shows one read share as a label, a "read of total · percent" line and a full-width bar driven by
 * the same percent.
 */
@Composable
private fun ShareTile(label: String, share: ReadShare, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Night.secondary, style = MaterialTheme.typography.bodyMedium)
        Text(
            "${share.read} of ${share.total} · ${share.percent}%",
            style = Type.number,
            color = Night.starlight
        )
        // Dividing by 100f gives a float fraction even if percent is a whole number, so 37 becomes
        // a bar filled to 0.37.
        LinearProgressIndicator(
            progress = { share.percent / 100f },
            modifier = Modifier.fillMaxWidth(),
            color = Night.sage,
            trackColor = Night.border
        )
    }
}
