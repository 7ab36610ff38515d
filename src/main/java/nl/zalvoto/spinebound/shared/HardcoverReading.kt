package nl.zalvoto.spinebound.shared

/**
 * Only these count as finished when merging manual events; WANT, READING and PAUSED do not.
 */
private val finishedStatuses = setOf(ReadingStatus.READ, ReadingStatus.DNF)

/**
 * Hardcover's `status_id`: 1 want-to-read, 2 currently reading, 3 read,
 * 4 paused, 5 did-not-finish.
 */
fun hardcoverStatus(statusId: Int): ReadingStatus? =
    when (statusId) {
        1 -> ReadingStatus.WANT
        2 -> ReadingStatus.READING
        3 -> ReadingStatus.READ
        4 -> ReadingStatus.PAUSED
        5 -> ReadingStatus.DNF
        else -> null
    }

/** Hardcover stars to a rating in quarters. */
fun hardcoverRating(stars: Double?): Int? = stars?.let(Rating::fromStars)

private fun Work.isbns(): Set<String> =
    setOfNotNull(isbn13, isbn10?.let { Isbn.parse(it)?.isbn13 })

/**
 * Match a Hardcover library entry to a work in the local catalog: the
 * remembered link first, then a shared edition ISBN, the book's ISBN, finally
 * the title together with a glued-authors key. `null` when the catalog has no
 * such book.
 */
fun matchHardcover(
    book: HardcoverUserBook,
    works: List<Work>,
    known: Map<Long, String> = emptyMap(),
): Work? {
    // A remembered link to a work that is no longer in the list falls through to the ISBN checks.
    known[book.bookId]?.let { id -> works.firstOrNull { it.id == id }?.let { return it } }
    works.firstOrNull { work -> work.isbns().any { it in book.editionIsbns } }?.let { return it }
    works.firstOrNull { work -> work.isbns().any { it in book.bookIsbns } }?.let { return it }
    // Both the full title and the part before a colon may match, so "Dune: Part One" also tries
    // "Dune". Empty forms are dropped.
    val titles = setOf(words(book.title), words(book.title.substringBefore(':'))) - ""
    if (titles.isEmpty()) return null
    val authors = book.authors.map { glueKeys(it) }
    // A work needs a title match and one author key equal to a key of any Hardcover author.
    // Reversed and sorted keys let swapped name orders meet.
    return works.firstOrNull { work ->
        (words(work.title) in titles || words(work.title.substringBefore(':')) in titles) &&
            work.authors.any { author -> glueKeys(author).any { k -> authors.any { k in it } } }
    }
}

/** Keys of an author name: its words glued in order, reversed and sorted. */
private fun glueKeys(author: String): Set<String> {
    val parts = words(author).split(' ').filter { it.isNotEmpty() }
    // A name with no words yields no keys, so it can never match.
    return setOf(parts.joinToString(""), parts.reversed().joinToString(""), parts.sorted().joinToString("")) - ""
}

/**
 * A deterministic, uuid-shaped (version nibble `8`) id for one Hardcover read
 * of one work: the same read always maps to the same event id, so re-importing
 * the library upserts instead of duplicating. The version nibble `8` marks
 * Hardcover-derived events.
 */
fun hardcoverEventId(memberId: String, workId: String, key: String): String {
    val hex = "hardcover:$memberId:$workId:$key".encodeToByteArray().sha256Hex()
    // 32 hex digits are 128 bits, the size of a uuid.
    val s = hex.take(32).toCharArray()
    s[12] = '8'
    // This forces the variant bits to 10. The digit's low two bits pick 8, 9, a or b, so f (15 and
    // 3 = 3) becomes b.
    s[16] = "89ab"[s[16].digitToInt(16) and 0x3]
    val h = s.concatToString()
    // After the first two dashes, index 12 sits at 14, where isHardcoverEventId looks.
    return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
}

/** A Hardcover-derived (version nibble `8`) reading event id. */
fun isHardcoverEventId(id: String): Boolean = id.length == 36 && id[14] == '8'

/** Whole days since the epoch, rounded down. */
private fun day(millis: Long?): Long? = millis?.floorDiv(86_400_000)

/**
 * Plan the reconcile for one book. Hardcover's reads are the authority: one
 * `read:<id>` event per read, the latest of which takes the book's status
 * (other reads are finished, or DNF when started but never finished); without
 * reads a single `book` event carries the status; want-to-read adds a `want`
 * event; nothing is planned for an unknown status. Stored manual events (any
 * non-Hardcover id) are merged into the planned events they match, by the
 * same finish day where possible.
 */
fun hardcoverReadingPlan(
    memberId: String,
    workId: String,
    book: HardcoverUserBook,
    existing: List<ReadingEvent>,
): HardcoverReadingPlan {
    // An unknown status leaves stored events untouched, with nothing written or deleted.
    val status = hardcoverStatus(book.statusId) ?: return HardcoverReadingPlan(emptyList(), emptyList())
    // Want-to-read is a list entry, not a reading: it never carries date claims.
    val bookStatus = status.takeIf { it != ReadingStatus.WANT }

    fun event(key: String, st: ReadingStatus, startedAt: Long? = null, finishedAt: Long? = null): ReadingEvent =
        ReadingEvent(
            id = hardcoverEventId(memberId, workId, key),
            memberId = memberId,
            workId = workId,
            status = st,
            startedAt = startedAt,
            endedAt = finishedAt,
        )

    val plan = mutableListOf<ReadingEvent>()
    // Ordering by id makes the highest id the latest read.
    val reads = book.reads.sortedBy { it.id }
    reads.forEachIndexed { i, read ->
        val last = i == reads.lastIndex
        val st = when {
            last && bookStatus != null -> bookStatus
            read.finishedAt == null && read.startedAt != null -> ReadingStatus.DNF
            else -> ReadingStatus.READ
        }
        plan.add(
            event(
                "read:${read.id}", st,
                startedAt = read.startedAt,
                // Only the latest read of a finished book falls back to the
                // book's last read date.
                finishedAt = read.finishedAt ?: book.lastReadDate.takeIf { last && st == ReadingStatus.READ },
            ),
        )
    }
    // Without reads, one `book` event stands for the book's status.
    if (reads.isEmpty() && bookStatus != null) {
        plan.add(event("book", bookStatus, finishedAt = book.lastReadDate.takeIf { bookStatus == ReadingStatus.READ }))
    }
    // This is taken before the want event is added, so the rating lands on the last read or book
    // event. It is -1 when the plan has neither, and then no event gets the rating.
    val last = plan.lastIndex
    if (status == ReadingStatus.WANT) plan.add(event("want", ReadingStatus.WANT))

    // Every Hardcover-derived event not part of the plan is deleted, and new
    // rows are aimed at existing events of either origin, so a manually
    // logged reading is merged rather than duplicated.
    val byId = existing.associateBy { it.id }
    val manual = existing.filter { !isHardcoverEventId(it.id) }
    // Each finished manual event is removed once merged, so it absorbs at most one planned event.
    val manualFinished = manual.filter { it.status in finishedStatuses }.toMutableList()
    val manualUnfinished = manual.filter { it.status !in finishedStatuses }
    // Manual event ids to delete: every unfinished one, plus finished ones
    // merged below.
    val keep = manualUnfinished.map { it.id }.toMutableSet()

    val effective = plan.mapIndexed { i, planned ->
        val base = byId[planned.id] ?: if (planned.status in finishedStatuses) {
            (
                manualFinished.firstOrNull { it.endedAt != null && day(it.endedAt) == day(planned.endedAt) }
                    ?: manualFinished.firstOrNull { it.endedAt == null || planned.endedAt == null }
                )
                ?.also { manualFinished.remove(it) }
                // a merged manual event is replaced by the planned one
                ?.also { keep += it.id }
        } else {
            // Unfinished planned events all share the last stored unfinished manual event, which
            // is never taken out of the pool.
            manualUnfinished.lastOrNull()
        }
        planned.copy(
            // A manual event's start wins over the planned one.
            startedAt = base?.takeUnless { isHardcoverEventId(it.id) }?.startedAt ?: planned.startedAt,
            ratingQuarters = (if (i == last) hardcoverRating(book.rating) else null) ?: base?.ratingQuarters,
            format = base?.format,
        )
    }
    // Hardcover-derived rows not part of the plan are deleted.
    val keepHc = effective.map { it.id }.toSet()
    val deletes = byId.filter { isHardcoverEventId(it.key) && it.key !in keepHc }.keys
    // Only events that differ from the stored ones are written.
    val upserts = effective.filter { byId[it.id] != it }
    return HardcoverReadingPlan(upserts, (keep + deletes).toList())
}

/**
 * Start dates for stored `read:` events that lack one while Hardcover knows
 * the read's start.
 */
fun hardcoverStartBackfill(
    memberId: String,
    workId: String,
    book: HardcoverUserBook,
    existing: List<ReadingEvent>,
): List<ReadingEvent> {
    val byId = existing.associateBy { it.id }
    return book.reads.mapNotNull { read ->
        val start = read.startedAt ?: return@mapNotNull null
        // Only stored events are filled in, and an existing start is never overwritten.
        val current = byId[hardcoverEventId(memberId, workId, "read:${read.id}")] ?: return@mapNotNull null
        if (current.startedAt == null) current.copy(startedAt = start) else null
    }
}
