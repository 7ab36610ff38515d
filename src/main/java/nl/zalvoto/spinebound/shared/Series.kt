package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException

/** A book series. */
data class Series(
    val id: String = newId(),
    val name: String,
    val normalizedKey: String,
    val hardcoverSeriesId: Long? = null,
    val parentSeriesId: String? = null,
    val totalVolumes: Int? = null,
)

// Titles that carry their own number ("<name> <number>") group by name;
// works whose title spells the number out get a series hint.
private val numberedTitle = Regex("")
private val connectorBeforeNumber =
    Regex("", RegexOption.IGNORE_CASE)

fun numberedStems(works: List<Work>): Map<String, SeriesHint> {
    class Member(val work: Work, val number: Int, val name: String)
    val members = works.mapNotNull { work ->
        val match = numberedTitle.matchEntire(stripEditionNoise(work.title)) ?: return@mapNotNull null
        val (stem, number, rest) = match.destructured
        // Connector words before the number are dropped until none is left.
        val name = generateSequence(stem.trim()) { prev ->
            prev.replace(connectorBeforeNumber, "").trim().takeIf { it != prev }
        }.last()
        val trailer = rest.trim()
        val tail = if (trailer.firstOrNull()?.let { it in "" } == true) "" else words(trailer)
        // A name needs more than one word and a few letters to key on.
        if (name.split(*charArrayOf()).size < 2 || name.count { it.isLetter() } < 4) return@mapNotNull null
        words(name) + "|" + tail to Member(work, number.toInt(), name)
    }
    return members.groupBy({ it.first }, { it.second }).flatMap { (_, boxed) ->
        // The author most credited across the group decides which members
        // belong; members without any author stay in.
        val author = boxed.flatMap { member -> member.work.authors.map { authorMatchKey(it) } }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            ?: return@flatMap emptyList()
        val members = boxed.filter { member ->
            member.work.authors.isEmpty() || member.work.authors.any { authorMatchKey(it) == author }
        }
        // At least two credited members and two distinct numbers are needed.
        if (members.count { it.work.authors.isNotEmpty() } < 2) return@flatMap emptyList()
        val positions = members.map { it.number }.distinct()
        if (positions.size < 2) return@flatMap emptyList()
        // Numbers sharing a common step are renumbered by it, but only
        // when three or more numbers agree on that step.
        val divisor = positions.reduce(::gcd)
        val name = members.first().name
        members.map { member ->
            member.work.id to SeriesHint(name,
                (if (divisor == 1) member.number
                else if (positions.size >= 3) member.number / divisor else null)?.toDouble())
        }
    }.toMap()
}

private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

fun seriesProgress(ownedPositions: Collection<Double?>, totalVolumes: Int?): SeriesProgress {
    val positions = ownedPositions
        .filterNotNull()
        .filter { it >= 1 && it == kotlin.math.floor(it) }
        .map { it.toInt() }
        .toSortedSet()
    val unpositioned = ownedPositions.count { it == null }
    // Without a stated total the highest owned position bounds the range;
    // a shelf of only unpositioned books has no range at all.
    val total = when {
        positions.isNotEmpty() || unpositioned == 0 ->
            totalVolumes ?: positions.lastOrNull() ?: 0
        else -> 0
    }
    return SeriesProgress(
        positions.count { totalVolumes == null || it <= totalVolumes },
        totalVolumes,
        (1..total).filter { it !in positions },
        unpositioned,
        positions.count { totalVolumes != null && it > totalVolumes },
        ownedPositions.filterNotNull().filter { it != kotlin.math.floor(it) }.toSet().size,
    )
}

// The first volume of a series the reader has neither read nor dropped:
// positioned volumes before unpositioned ones, lowest position first.
fun nextUnread(
    items: List<BrowseItem>,
    seriesId: String,
    readerId: String,
): BrowseItem? {
    return items
        .mapNotNull { item ->
            val entry = item.item.series.find { it.series.id == seriesId }
                ?: return@mapNotNull null
            item to entry.entry.position
        }
        .filter { (item, _) ->
            val status = item.reading[readerId]?.status
            status != ReadingStatus.READ && status != ReadingStatus.DNF
        }
        .minWithOrNull(compareBy({ it.second == null }, { it.second }))
        ?.first
}

// Owned copies grouped by position; unpositioned books stand alone, one
// per work.
internal fun SeriesSummary.ownedGrouped(): List<Volume.Owned> =
    books.filter { position(it) != null }
        .groupBy { position(it) }
        .map { (position, copies) -> Volume.Owned(copies, position) } +
        books.filter { position(it) == null }
            .distinctBy { it.item.work.id }
            .map { Volume.Owned(listOf(it), null) }

// Every series with at least one book, sorted by name.
fun seriesSummaries(series: List<Series>, items: List<BrowseItem>): List<SeriesSummary> =
    series.map { entry ->
        SeriesSummary(entry, items.filter { item -> item.item.series.any { it.series.id == entry.id } })
    }
        .filter { it.books.isNotEmpty() }
        .sortedBy { it.series.name.lowercase() }

// Series whose parent is among the summaries are listed under it; the
// rest are top-level groups.
fun groupSeries(summaries: List<SeriesSummary>): List<SeriesGroup> {
    val byId = summaries.associateBy { it.series.id }
    val nested = summaries.filter { it.series.parentSeriesId in byId }
        .groupBy { it.series.parentSeriesId }
    return summaries.filter { it.series.parentSeriesId !in byId }.map { parent ->
        val children = nested[parent.series.id].orEmpty()
        SeriesGroup(parent, children)
    }
}

// A group survives when its top series or any of its subseries passes;
// a dropped top keeps only its passing subseries.
fun List<SeriesGroup>.filtered(
    keep: (SeriesSummary) -> Boolean,
): List<SeriesGroup> = mapNotNull { group ->
    val subs = group.subs.filter(keep)
    when {
        keep(group.top) -> group
        subs.isNotEmpty() -> group.copy(subs = subs)
        else -> null
    }
}

// Series the reader has finished a volume of and still has an unread
// one in, most recently finished first.
fun continueSeries(
    summaries: List<SeriesSummary>,
    readerId: String,
): List<SeriesNext> {
    return summaries.mapNotNull { summary ->
        val volumesRead = summary.readBy(readerId)
        val next = (if (volumesRead > 0)
            nextUnread(summary.books, summary.series.id, readerId) else null) ?: return@mapNotNull null
        val lastFinished = summary.books.mapNotNull {
            it.reading[readerId]?.takeIf { event -> event.status == ReadingStatus.READ }?.endedAt
        }.maxOrNull() ?: 0L
        Triple(SeriesNext(summary, next, volumesRead), summary, lastFinished)
    }
        .sortedByDescending { (_, _, lastFinished) -> lastFinished }
        .map { (next, _, _) -> next }
}

// Among series with a known total and missing volumes, the one with the
// most books.
fun biggestGap(summaries: List<SeriesSummary>): SeriesSummary? =
    summaries
        .filter { it.series.totalVolumes != null && it.progress.missing.isNotEmpty() }
        .maxByOrNull { it.books.size }

// The catalog's title for a volume, unless it is only the series name
// with the number. Credited authors outside the series' own are appended.
fun missingTitle(
    titles: List<VolumeTitle>,
    series: Series,
    number: Int,
    seriesAuthors: Collection<String>,
): String? {
    val names = seriesAuthors.map(::authorMatchKey).toSet()
    val entry = titles.firstOrNull { it.position == number.toDouble() && it.title != "${series.name} #$number" }
        ?: return null
    val outside = entry.authors.filter { authorMatchKey(it) !in names }
    return if (outside.isEmpty()) entry.title else entry.title + "" + outside.joinToString()
}

// Fetches catalog titles for the missing volumes of every series not yet
// done. A failed lookup ends the run and reports it as incomplete.
suspend fun backfillGapTitles(
    library: Library,
    hardcover: Hardcover,
    done: Set<String>,
    markDone: (String) -> Unit,
): BackfillResult {
    if (!hardcover.connected) return BackfillResult(0, emptyMap())
    var resolved = 0
    for (gap in library.seriesGaps()) {
        if (gap.series.id in done) continue
        val volumes = try {
            hardcover.seriesVolumes(gap.series.hardcoverSeriesId, gap.series.name, gap.authors)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return BackfillResult(resolved, emptyMap(), false)
        }
        if (volumes != null) {
            val missing = volumes.filter { it.position in gap.missing }
            library.saveGapVolumes(gap.series.id, missing)
        }
        markDone(gap.series.id)
        resolved++
    }
    return BackfillResult(resolved, emptyMap())
}

fun stripSeriesSuffix(title: String, seriesNames: Collection<String>): String {
    val names = seriesNames.map(::seriesKey).toSet()
    seriesFromTitle(title)?.let { parsed -> if (seriesKey(parsed.second.name) in names) return parsed.first.trim() }
    val colon = title.lastIndexOf(':')
    // Otherwise a known series name after the last colon is dropped.
    return if (colon > 0 && title.substring(0, colon).trim().length > 0 && seriesKey(title.substring(colon + 1)) in names) title.substring(0, colon).trim() else title
}
