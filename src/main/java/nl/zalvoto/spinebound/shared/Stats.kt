package nl.zalvoto.spinebound.shared

import kotlin.math.roundToInt

/**
 * Reading-history counts for one member ([period] null = all time, otherwise only
 * completions whose end time falls inside it).
 */
fun readerStats(
    events: List<ReadingEvent>,
    memberId: String,
    period: LongRange?,
): ReaderStats {
    val member = events.filter { it.memberId == memberId }
    // With a period, an event without an end time can't be inside it.
    val finished =
        member.filter {
            it.status == ReadingStatus.READ &&
                (period == null || it.endedAt?.let { t -> t in period } == true)
        }
    // Only finished, in-period events count. Ratings 14 and 15 average 14.5, which roundToInt
    // makes 15.
    val rated = finished.mapNotNull { it.ratingQuarters }
    // A work read twice gives booksFinished 1 and readingEvents 2. statusCounts ignores period.
    return ReaderStats(
        booksRead = finished.map { it.workId }.distinct().size,
        reads = finished.size,
        ratedReads = rated.size,
        averageQuarters =
            if (rated.isEmpty()) null else (rated.average().roundToInt()),
        statusCounts = currentReadings(member).groupingBy { it.status }.eachCount(),
        listened = finished.count { it.format == BookFormat.AUDIOBOOK },
        unknownFormat = finished.count { it.format == null },
    )
}

/**
 * The top authors on the shelf, sorted by number of items that name them (descending),
 * alphabetical on ties, capped at [limit].
 */
fun topAuthors(
    items: List<ShelfItem>,
    limit: Int = 5,
): List<Pair<String, Int>> =
    items
        .flatMap { item -> item.work.authors.distinct() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(limit)
        .map { it.key to it.value }

/**
 * How much of the shelf one member has read. Returns
 * `(of everything on the shelf, of the items they own)`.
 */
fun readShares(
    shelf: List<ShelfItem>,
    events: List<ReadingEvent>,
    memberId: String,
): Pair<ReadShare, ReadShare> {
    // Counts bucket items found in read: 3 of 4 gives ReadShare(3, 4); an empty bucket gives 0 of
    // 0.
    fun share(
        read: Set<String>,
        bucket: Set<String>,
    ): ReadShare =
        ReadShare(
            read = bucket.count { it in read },
            total = bucket.size,
        )

    // All-time reads; works not on the shelf are never counted, as only bucket items are checked.
    val read =
        events
            .filter {
                it.memberId == memberId && it.status == ReadingStatus.READ
            }.map { it.workId }
            .toSet()
    // Sets count a work once even if several shelf items name it.
    val everything = shelf.map { it.work.id }.toSet()
    // Items where this member is among the owners.
    val ours = shelf.filter { item -> item.owners.any { it.id == memberId } }.map { it.work.id }.toSet()
    return share(read, everything) to share(read, ours)
}

/**
 * Puts the member with id [ownId] first; the sort is stable, so the others keep their order.
 */
fun ownReaderFirst(
    members: List<Member>,
    ownId: String?,
): List<Member> = members.sortedBy { it.id != ownId }
