package nl.zalvoto.spinebound.shared

import androidx.room.PooledConnection
import androidx.room.TransactionScope
import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// ── Shelf derivation (the "Currently" card) ───────────────────────────────────

enum class ShelfStatus { NOW, AFTER, DONE }

/**
 * The reading-order shelf position a volume occupies for one reader, set by the
 * reader's most-recent completed reading-round for the copy.
 *
 * [spineNo] is the spine position the volume sits at. [writtenRoundNo] is used
 * only for the spine-0 tie-breaking (most recently written so far wins).
 */
data class ShelfAssignment(val roundReadthroughId: String, val spineNo: Double, val writtenRoundNo: Int)

/** A card's status given the shelf it occupies. */
internal fun shelfStatusOf(shelf: ShelfAssignment?): ShelfStatus = when {
    shelf == null -> ShelfStatus.AFTER
    /**
     * A spine position of exactly 0.0 is the current read; no shelf at all means it comes later.
     */
    shelf.spineNo == 0.0 -> ShelfStatus.NOW
    else -> ShelfStatus.DONE
}

/** Whether [shelf] wins over [best] for the most-recently-written tab (both non-null). */
internal fun shelfAssignmentWins(shelf: ShelfAssignment, best: ShelfAssignment): Boolean =
    if (best.spineNo == 0.0) shelf.writtenRoundNo > best.writtenRoundNo
    else shelf.spineNo > best.spineNo

// ── Library engine ────────────────────────────────────────────────────────────

/** Which copy a lent volume has gone to — the member it's with and when it left. */
data class Lending(val borrower: String, val sinceMillis: Long)

/**
 * The library store: reads and writes go through [LibraryDao]. Write side of the library:
 * mutations of works, genres, tags and covers run here, inside write transactions on
 * [LibraryDao].
 */
class Library(
    private val db: SpineboundDatabase,
    private val source: ActivitySource = ActivitySource.APP,
    /** The member taking actions. */
    private val actorId: String? = null,
    /** Whether the server supports box sets. */
    private val boxSetsEnabled: () -> Boolean = { true },
    /** Whether shelf ordering is enabled. */
    internal val shelfOrderEnabled: () -> Boolean = { true },
) {
    internal val dao: LibraryDao = db.dao()

    // --- Reactive views ---
    val boxSets: Flow<List<BoxSet>> = dao.boxSets()
    val members: Flow<List<Member>> = dao.members()
    val localMember: Flow<Member?> = dao.localMember()
    val shelf: Flow<List<ShelfItem>> = dao.shelf()
    val series: Flow<List<Series>> = dao.series()
    /** Shelved and borrowed copies. */
    val allCopies: Flow<List<ShelfItem>> = dao.shelfAndBorrowed()
    val recentPeople: Flow<List<String>> = dao.recentPeople()
    /** Shelved and borrowed copies, combined with the reading events. */
    val browse: Flow<List<BrowseItem>> = combine(
        dao.shelfAndBorrowed(), dao.allReadings(),
    ) { items, events -> browse(items, events) }
    val readingEvents: Flow<List<ReadingEvent>> = dao.allReadings()
    /**
     * Device claims folded into a map. If two rows share a device id, the later one wins.
     */
    val deviceClaims: Flow<Map<String, String>> =
        dao.deviceClaims().map { rows -> rows.associate { it.deviceId to it.memberId } }
    val archived: Flow<List<ShelfItem>> = dao.archived()
    val wishes: Flow<List<Wish>> = dao.wishes()
    val tags: Flow<List<Tag>> = dao.tags()
    val collections: Flow<List<BookCollection>> = dao.collections()
    val shelves: Flow<List<Shelf>> = dao.shelves()
    /** Shelf id → book count; the null key counts the copies on no shelf. */
    val shelfCounts: Flow<Map<String?, Int>> =
        combine(dao.shelfCounts(), shelf) { rows, items ->
            rows.associate<ShelfCount, String?, Int> { it.shelfId to it.copies } + (null to items.count { it.copy.shelfId == null })
        }

    /** Throws when the server does not support box sets. */
    private fun requireBoxSets() {
        check(boxSetsEnabled()) { "The server does not support box sets yet" }
    }

    // --- Mutations, each in a write transaction ---

    /** Create a box set from existing copies. */
    suspend fun createBoxFromCopies(
        title: String, copyIds: Set<String>, isbn: String? = null,
        coverUrl: String? = null, coverHash: String? = null,
    ): BoxSet {
        requireBoxSets()
        require(title.isNotBlank() && copyIds.isNotEmpty()) { "A box needs a title and copies" }
        return writeTransaction {
            val box = BoxSet(
                id = uuid7(), title = title, isbn = isbn, coverUrl = coverUrl, coverHash = coverHash,
                createdAt = nowMillis(),
            )
            // Every copy is checked before the box row is inserted, so a missing id throws before
            // anything is written; the copies move in once the box row exists.
            copyIds.forEach { copyId -> requireNotNull(dao.copy(copyId)) { "No copy $copyId" } }
            dao.insert(box)
            copyIds.forEach { copyId -> dao.setBox(copyId, box.id) }
            box
        }
    }

    /** Add copies to an existing box set. */
    suspend fun addToBox(boxId: String, copyIds: Set<String>) {
        requireBoxSets()
        writeTransaction {
            requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            copyIds.forEach { copyId ->
                requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
                // A copy already in another box is moved here.
                dao.setBox(copyId, boxId)
            }
        }
    }

    /** Pull a copy out of its box; a box left without copies is deleted. */
    suspend fun removeFromBox(copyId: String) {
        requireBoxSets()
        writeTransaction {
            val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
            val boxId = copy.boxSetId
            dao.setBox(copyId, null)
            // The count runs after the copy is cleared, so it does not count itself. A copy with
            // no box deletes nothing.
            if (boxId != null && dao.copiesInBox(boxId) == 0) {
                dao.deleteBox(boxId)
            }
        }
    }

    /** Edit a box's details; its id and creation time stay. Membership is untouched. */
    suspend fun editBox(boxId: String, edit: BoxSet.() -> BoxSet) {
        requireBoxSets()
        writeTransaction {
            val old = requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            // The edit is a pure transform on a copy — the identity is not its to move.
            val edited = old.edit().copy(
                id = old.id, createdAt = old.createdAt,
            )
            require(edited.title.isNotBlank()) { "A box needs a title" }
            // The title was checked before trimming; isNotBlank gives the same result on the
            // trimmed text, so a stored title is never empty.
            val named = edited.copy(title = edited.title.trim())
            dao.update(named)
        }
    }

    /** Dissolve a box set. */
    suspend fun dissolveBox(boxId: String) {
        requireBoxSets()
        writeTransaction {
            requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            dao.deleteBox(boxId)
        }
    }

    /** The activity log, at most [limit] items. */
    fun activity(limit: Int = 300): Flow<List<ActivityItem>> = dao.activity(limit)

    /** One page of the activity feed: filters go to the query, and
     *  beforeAt/beforeId mark where the page continues from. */
    suspend fun activityPage(
        limit: Int,
        beforeAt: Long?,
        beforeId: String?,
        memberId: String?,
        kinds: Set<ActivityKind>?,
        claudeOnly: Boolean,
        titleContains: String?,
    ): List<ActivityItem> = dao.activityPage(
        beforeAt = beforeAt,
        beforeId = beforeId,
        memberId = memberId,
        allKinds = if (kinds == null) 1 else 0,
        kinds = kinds?.toList() ?: emptyList(),
        claudeOnly = if (claudeOnly) 1 else 0,
        title = titleContains?.takeIf { it.isNotBlank() }?.let {
            // LIKE wildcards in user text must match literally.
            "%" + it
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_") + "%"
        },
        limit = limit,
    )

    /** Records an activity row; without an explicit actor it falls back to the
     *  configured actor, or the local member when running as the app. */
    private suspend fun log(kind: ActivityKind, workId: String?, detail: String? = null, memberId: String? = null) {
        // Actor precedence is the explicit actor, then the configured actor, then the local member
        // only when the source is the app. Any other source with neither stays unattributed.
        val actor = memberId ?: actorId ?: if (source == ActivitySource.APP) dao.localMemberIdNow() else null
        dao.insert(
            Activity(
                at = nowMillis(),
                kind = kind,
                memberId = actor,
                workId = workId,
                detail = detail,
                source = source,
            )
        )
    }

    /** Logs an edit; the work is only linked when it exists. */
    suspend fun logEdit(what: String, workId: String? = null) = writeTransaction {
        // A null or unknown work id logs the edit with no work link rather than pointing at a work
        // that doesn't exist.
        val realWork = workId?.let { dao.work(it) != null } == true
        log(ActivityKind.EDITED, workId = workId.takeIf { realWork }, detail = what)
    }

    /** Logs an import for the activity feed. */
    suspend fun logImport(what: String) = writeTransaction {
        log(ActivityKind.IMPORTED, workId = null, detail = what)
    }

    /**
     * Work ids matching the input as a full-text query or as a copy's ISBN.
     * A query that's not a valid ISBN just contributes nothing.
     */
    suspend fun search(input: String): Set<String> {
        // When the input yields no search terms, the text query is skipped and only the ISBN
        // lookup can contribute. The query matches the terms as written inside the text (LIKE).
        val match = searchTerms(input).joinToString(" ").ifEmpty { null }
        val fuzzy = if (match == null) emptySet() else dao.searchWorkIds(match).toSet()
        // Lookup uses the parsed ISBN-13 form, so an input that parses to the same ISBN-13 finds
        // the same copies.
        val byCode = Isbn.parse(input)?.let { dao.workIdsByCopyIsbn13(it.isbn13) }.orEmpty()
        return fuzzy + byCode
    }

    fun item(copyId: String): Flow<ShelfItem?> = dao.shelfItem(copyId)

    /** Reading history for a work. */
    fun readings(workId: String): Flow<List<ReadingEvent>> =
        dao.readings(workId)

    /** One member's current progress on a work. */
    fun reading(memberId: String, workId: String): Flow<ReadingEvent?> =
        dao.readings(memberId, workId).map { it.lastOrNull() }

    suspend fun createMember(name: String, color: String): Member {
        // Blank names are rejected before anything is written. The stored name is trimmed.
        require(name.isNotBlank()) { "A member needs a name" }
        val member = Member(name = name.trim(), color = color)
        writeTransaction { dao.insert(member) }
        return member
    }

    suspend fun updateMember(member: Member) {
        require(member.name.isNotBlank()) { "A member needs a name" }
        writeTransaction { dao.update(member.copy(name = member.name.trim())) }
    }

    /** True when the member has data worth confirming before a delete. */
    suspend fun memberHasData(id: String): Boolean = dao.memberHasData(id)

    /** Deletes the member inside one write transaction. Relations first, then the member. */
    suspend fun deleteMember(id: String, onServer: Boolean = false) {
        // The own-reader check applies only off the server.
        if (!onServer) {
            require(id != dao.localMemberIdNow()) { "This phone's own reader can't be deleted" }
        }
        // Reading events, notes, wishes and ownership are cleared before the member row, all in one transaction,
        // so a failure leaves nothing half-deleted. The removal is logged only for server-side
        // deletes.
        writeTransaction {
            dao.deleteReadingEventsFor(id)
            dao.detachOwnership(id)
            dao.deleteNotesOf(id)
            dao.leaveWishes(id)
            // Claims are removed first so none refer to a deleted member.
            dao.deleteClaimsOf(id)
            dao.deleteMember(id)
            if (onServer) log(ActivityKind.EDITED, workId = null, detail = "removed a member")
        }
    }

    /**
     * Merges the reader [removeId] into [keepId].
     *
     * Runs as a single IMMEDIATE transaction on the writer connection.
     */
    suspend fun mergeMembers(keepId: String, removeId: String): String {
        // Checked before the transaction opens, so a self-merge throws IllegalArgumentException
        // without taking the write lock.
        require(keepId != removeId) { "A reader can't be merged into itself" }
        return db.useWriterConnection {
            // IMMEDIATE takes SQLite's write lock at the start, so no other writer can change rows
            // between the merge's reads and writes.
            it.immediateTransaction { mergeMembersTransaction(keepId, removeId) }
        }
    }

    /** The merge itself, inside the transaction [mergeMembers] opened. */
    private suspend fun TransactionScope<String>.mergeMembersTransaction(keepId: String, removeId: String): String {
        val keep = requireNotNull(dao.member(keepId)) { "No reader $keepId" }
        requireNotNull(dao.member(removeId)) { "No reader $removeId" }
        // The id this returns, not keepId, is the one written back and returned.
        val survivor = mergeMember(this, removeId, keepId)
        dao.update(keep.copy(id = survivor))
        flushChanges()
        return survivor
    }

    /**
     * The id of the copy that puts this work on someone's shelf right now, or null if
     * nobody owns it yet. Prefers a copy bought for this exact ISBN when one exists,
     * then any copy of the work, then a copy in a box set with this ISBN.
     */
    suspend fun copyOnShelf(isbn13: String): String? {
        // A copy of this exact ISBN always wins.
        dao.activeCopyIdByIsbn13(isbn13)?.let { return it }
        val work = dao.workByIsbn13(isbn13)
        if (work != null) {
            // A work with no active copy falls through to the box-set lookup rather than returning
            // null.
            dao.activeCopyId(work.id)?.let { return it }
        }
        val boxSet = dao.boxSetByIsbn(isbn13) ?: return null
        return dao.activeCopyIdInBox(boxSet.id)
    }

    /** A whole-box-set record matching this ISBN, if any. */
    suspend fun boxSetByIsbn(isbn13: String): BoxSet? = dao.boxSetByIsbn(isbn13)

    // ---- Adding things on ------------------------------------------------

    /**
     * Adds one physical copy with real metadata, finding or creating its work first.
     *
     * Returns [AddResult.Duplicate] when the work already has an active copy in the
     * chosen format; otherwise a new copy is added, with [notes] attached to the work
     * if given.
     */
    suspend fun addBook(
        book: BookData,
        ownerIds: Set<String>,
        shelfId: String? = null,
        notes: String? = null,
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        // Both checks throw before any write, so bad input leaves the database untouched.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        require(book.title.isNotBlank()) { "A book needs a title" }

        return writeTransaction {
            val work = findOrCreateWork(book)
            val chosen = copyFormat(work, format)
            // Returning here skips the wish removal and the insert below.
            activeCopyOf(work.id, chosen)?.let { return@writeTransaction AddResult.Duplicate(it) }

            // Remove any wish for this work.
            dao.deleteWishForWork(work.id)

            val copyId = insertCopy(
                work.id,
                ownerIds,
                shelfId,
                format = chosen,
                platform = platform,
                isbn = book.isbn,
                publisher = book.publisher,
            )
            // The note goes to the first owner in the set's iteration order; the require above
            // guarantees there is one.
            if (notes != null) insertNote(work.id, notes, ownerIds.first())
            AddResult.Added(copyId)
        }
    }

    /**
     * Adds a copy from an ISBN alone, creating a placeholder work when no work has this
     * ISBN yet.
     */
    suspend fun addPlaceholder(
        isbn: Isbn,
        ownerIds: Set<String>,
        shelfId: String? = null,
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }

        return writeTransaction {
            val work = dao.workByIsbn13(isbn.isbn13) ?: run {
                val placeholder = Work(
                    title = placeholderTitle(isbn.isbn13),
                    authors = emptyList(),
                    isbn10 = isbn.isbn10,
                    isbn13 = isbn.isbn13,
                    needsDetails = true,
                )
                // The in-memory placeholder is used from here on, so its id must match the stored
                // row.
                dao.insert(placeholder)
                placeholder
            }

            val chosen = copyFormat(work, format)
            // An active copy in this format already exists.
            activeCopyOf(work.id, chosen)?.let {
                return@writeTransaction AddResult.Duplicate(it)
            }

            // Runs only after the duplicate check, so a duplicate keeps any existing wish.
            dao.deleteWishForWork(work.id)
            val copyId = insertCopy(
                work.id,
                ownerIds,
                shelfId,
                format = chosen,
                platform = platform,
                isbn = isbn,
            )
            AddResult.Added(copyId)
        }
    }

    /**
     * Resolves the placeholder work [workId] with [found] data.
     */
    suspend fun completePlaceholder(workId: String, found: BookData) = writeTransaction {
        // A missing work throws IllegalArgumentException here, unlike setNeedsDetails, which
        // ignores it.
        val work = requireNotNull(dao.work(workId)) { "No work $workId" }
        applyPlaceholder(work, found)
    }

    /**
     * Completes the placeholder work [workId] with an ISBN: fills it from [found]
     * and marks it as needing details. Returns false, changing nothing, when
     * [isbnFree] reports that ISBN as taken.
     */
    suspend fun completeWithIsbn(workId: String, isbn: Isbn, found: BookData): Boolean =
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            // Checked before any write, so a taken ISBN returns false and leaves the work
            // unchanged.
            if (!isbnFree(isbn.isbn13, workId)) return@writeTransaction false

            // The ISBN and needsDetails reach applyPlaceholder on the copy, alongside found.
            applyPlaceholder(
                work.copy(isbn10 = isbn.isbn10, isbn13 = isbn.isbn13, needsDetails = true),
                found,
            )
            true
        }

    /** Does nothing when the work doesn't exist. */
    suspend fun setNeedsDetails(workId: String, needsDetails: Boolean) = writeTransaction {
        dao.work(workId)?.let { dao.update(it.copy(needsDetails = needsDetails)) }
    }


    /**
     * Fill in a placeholder work from [found], a book the user has already
     * reviewed. Details from [found] win where it has them; the work's own values
     * are the fallback.
     *
     * A work the user corrected keeps the title they gave; the enrichment title is
     * the fallback only. The enrichment title is cleaned of series tails (see
     * [stripSeriesSuffix]), using the hinted series and those the work is already in.
     *
     * The publisher is matched against the names already in the library and
     * filled onto the work's copies.
     */
    private suspend fun applyPlaceholder(work: Work, found: BookData) {
        // Only placeholder works may be filled; any other work throws before anything is written.
        require(work.needsDetails) { "${work.title} is not a placeholder" }
        require(found.title.isNotBlank()) { "A book needs a title" }

        // Names come from both the hinted series and the series the work is already linked to. A
        // link whose series id is not in allSeries() adds no name.
        val cleanedTitle = stripSeriesSuffix(
            found.title.trim(),
            found.series.map { it.name } +
                dao.seriesOfWork(work.id)
                    .mapNotNull { row -> dao.allSeries().firstOrNull { it.id == row.seriesId }?.name },
        )
        // Authors are trimmed and blanks dropped, so [" ", "Ann "] becomes ["Ann"]. If none
        // remain, the work keeps its own authors.
        val cleanAuthors = found.authors.map { it.trim() }.filter { it.isNotEmpty() }
        val cleanPublisher = found.publisher?.trim()?.takeIf { it.isNotEmpty() }
        val cleanLanguage = found.language?.trim()?.takeIf { it.isNotEmpty() }
        val cleanDescription = plainDescription(found.description)

        val updated = work.copy(
            // A title the user already keeps wins over the enrichment title; a blank
            // or "ISBN ..." title is only a stand-in.
            title = if (work.title.isNotBlank() && !work.title.startsWith("ISBN ")) work.title
                    else cleanedTitle,
            authors = cleanAuthors.ifEmpty { work.authors },
            openLibraryId = found.openLibraryId ?: work.openLibraryId,
            googleBooksId = found.googleBooksId ?: work.googleBooksId,
            coverUrl = found.coverUrl ?: work.coverUrl,
            year = found.year ?: work.year,
            publisher = cleanPublisher ?: work.publisher,
            language = cleanLanguage ?: work.language,
            description = cleanDescription ?: work.description,
            descriptionCheckedAt = if (cleanDescription != null) nowMillis()
                                   else work.descriptionCheckedAt,
            pageCount = found.pages ?: work.pageCount,
            format = found.format ?: work.format,
            originalTitle = work.originalTitle ?: found.originalTitle?.trim()?.takeIf { it.isNotEmpty() },
            // The placeholder is filled in now.
            needsDetails = false,
        )
        // The work is saved before publisher, series and labels are filled, and those steps get
        // the updated work.
        dao.update(updated)

        // With no canonical name, the copies' publisher is left unchanged.
        canonicalPublisher(found.publisher, dao.publisherCounts().map { p -> p.name })
            ?.let { dao.fillCopyPublisher(work.id, it) }

        // Series hints are linked only when the work has no series yet.
        if (dao.seriesCount(work.id) == 0) linkSeries(updated, found.series)

        fillLabels(updated, found)
    }

    /**
     * Undo a just-added copy: the copy is marked removed.
     */
    suspend fun undoAdd(copyId: String) {
        writeTransaction {
            dao.setStatus(copyId, CopyStatus.REMOVED)
        }
    }

    suspend fun archive(
        copyId: kotlin.String,
        reason: RemovalReason,
        note: kotlin.String?,
    ) {
        writeTransaction {
            // A copy that no longer exists is skipped without error; only an existing copy in
            // another status fails the check below.
            val copy = dao.copy(copyId) ?: return@writeTransaction
            require(copy.status == CopyStatus.OWNED || copy.status == CopyStatus.LENT) {
                "A ${copy.status} copy can't be archived"
            }
            // A blank note is stored as no note at all.
            dao.archive(copyId, reason, note?.trim()?.takeIf { it.isNotEmpty() }, nowMillis())
            // Logged in the same transaction as the archive write.
            log(ActivityKind.ARCHIVED, copy.workId, reason.name)
        }
    }

    suspend fun archiveAll(
        copyIds: kotlin.collections.Collection<kotlin.String>,
        reason: RemovalReason,
        note: kotlin.String?,
    ): kotlin.Int {
        var archivedCount = 0
        for (id in copyIds) {
            // The status is read in its own transaction so other states are skipped rather than
            // failing archive's check; archive reads it again.
            val status = writeTransaction { dao.copy(id)?.status }
            // Only copies that can be archived are counted; the rest are skipped.
            if (status == CopyStatus.OWNED || status == CopyStatus.LENT) {
                archive(id, reason, note)
                archivedCount++
            }
        }
        return archivedCount
    }

    suspend fun deleteForeverAll(
        copyIds: kotlin.collections.Collection<kotlin.String>,
    ): kotlin.collections.List<kotlin.String> {
        // Ids whose deleteForever returns null are dropped, so the result can be shorter than
        // copyIds.
        return copyIds.mapNotNull { deleteForever(it) }
    }

    suspend fun restore(copyId: kotlin.String) {
        writeTransaction {
            // Back to lent if it's still out, otherwise plainly owned.
            val back =
                if (dao.openLoans(copyId) > 0)
                    CopyStatus.LENT
                else CopyStatus.OWNED
            dao.unarchive(copyId, back)
        }
    }

    suspend fun deleteImpact(copyId: String): DeleteImpact = writeTransaction { impact(copyId) }

    /**
     * What else still refers to the copy's work. The work goes along with the copy
     * only when nothing else does; an unknown copy takes nothing with it.
     */
    internal suspend fun impact(copyId: String): DeleteImpact {
        val copy = dao.copy(copyId) ?: return DeleteImpact(false, emptyList())
        val localMember = dao.localMemberIdNow() ?: ""
        val reasons = buildList {
            if (dao.otherCopies(copy.workId, copyId) > 0) add("another copy")
            if (dao.wishCount(copy.workId) > 0) add("a wishlist entry")
            if (dao.readCount(copy.workId) > 0) add("reading history")
            if (dao.notesByOthers(copy.workId, localMember) > 0) add("notes by other readers")
        }
        // The work goes only when no reason was found.
        return DeleteImpact(reasons.isEmpty(), reasons)
    }

    /**
     * Deletes the copy, and its work too when nothing else refers to it.
     * Returns the cover hash of a removed work, or null when no work was removed.
     */
    suspend fun deleteForever(copyId: String): String? = writeTransaction {
        val copy = dao.copy(copyId) ?: return@writeTransaction null
        // Checked inside the same write transaction as the deletes, so the decision to drop the
        // work matches the state being deleted.
        val workGoes = impact(copyId).workGoes
        // Read before any delete so the cover hash is still available to return after the work row
        // is gone.
        val work = dao.work(copy.workId)
        dao.deleteCopy(copyId)
        if (!workGoes) return@writeTransaction null
        dao.deleteWork(copy.workId)
        // Runs only after the work is removed, since that work may have been the last one holding
        // its series.
        dao.deleteOrphanSeries()
        work?.coverHash
    }

    /** The chosen format, else the work's own physical format, else paperback. */
    private fun copyFormat(work: Work, chosen: BookFormat?): BookFormat =
        chosen ?: work.format?.takeUnless { it.isDigital } ?: BookFormat.PAPERBACK

    /** The work's active copy, limited to the format's medium when a format is given. */
    private suspend fun activeCopyOf(workId: String, format: BookFormat?): String? {
        if (format == null) return dao.activeCopyId(workId)
        // Matches by medium names, so any format in the same medium qualifies.
        return dao.activeCopyIdIn(workId, format.medium.map { it.name })
    }

    internal suspend fun insertCopy(
        workId: String,
        ownerIds: Set<String>,
        shelfId: String? = null,
        status: CopyStatus = CopyStatus.OWNED,
        sourceUrl: String? = null,
        format: BookFormat = BookFormat.PAPERBACK,
        platform: String? = null,
        isbn: Isbn? = null,
        publisher: String? = null,
    ): String {
        // The copy keeps its own ISBN only when it differs from the work's ISBN.
        val copyIsbn = isbn?.takeIf { it.isbn13 != dao.work(workId)?.isbn13 }
        // Shelf placement is dropped for a digital book even if the caller passed one.
        val now = nowMillis()
        // A platform that is blank after trimming is stored as null, so "  " and null end up the
        // same.
        val copy = Copy(
            workId = workId,
            shelfId = shelfId.takeUnless { format.isDigital },
            status = status,
            addedAt = now,
            sourceUrl = sourceUrl,
            format = format,
            platform = platform?.trim()?.takeIf { it.isNotEmpty() },
            isbn13 = copyIsbn?.isbn13,
            isbn10 = copyIsbn?.isbn10,
            publisher = canonicalPublisher(publisher, dao.publisherCounts().map { it.name }),
        )
        dao.insert(copy)
        // Owner rows carry copy.id, so the copy row is inserted first.
        dao.insert(ownerIds.map { CopyOwner(copy.id, it) })
        // Only an owned copy logs ADDED; a copy with any other status is stored without an
        // activity entry.
        if (status == CopyStatus.OWNED) {
            log(ActivityKind.ADDED, workId)
        }
        return copy.id
    }

    /**
     * Lends an owned, physical copy to [person], marks it lent and logs the activity, all in
     * one write transaction.
     */
    suspend fun lend(
        copyId: String,
        person: String,
        lentOn: Long,
        dueOn: Long? = null,
        note: String? = null,
    ): String {
        require(person.isNotBlank()) { "A loan needs a name" }
        // A due date is optional; when given, it may equal the lent-on date.
        if (dueOn != null) require(dueOn >= lentOn) { "Back-by date is before the lent-on date" }
        return writeTransaction {
            val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
            require(!copy.format.isDigital) { "An ${copy.format.name.lowercase()} can't be lent" }
            require(copy.status == CopyStatus.OWNED) { "A ${copy.status} copy can't be lent" }
            // OWNED status alone does not block a second loan; any open loan row on the copy also does.
            check(dao.openLoans(copyId) == 0) { "Copy $copyId already has an open loan" }
            val loan = Loan(
                copyId = copyId,
                direction = LoanDirection.LENT_OUT,
                person = person.trim(),
                lentOn = lentOn,
                dueOn = dueOn,
                note = note?.takeIf { it.isNotBlank() }?.trim(),
            )
            dao.insert(loan)
            dao.setStatus(copyId, CopyStatus.LENT)
            log(ActivityKind.LENT, copy.workId, loan.person)
            loan.id
        }
    }

    // ─── Borrowing: books I didn't buy ───────────────────────────────────────
    // Borrowed books live in the same tables as owned ones: a copy with status
    // BORROWED plus a BORROWED loan record.

    suspend fun borrow(
        book: BookData,
        holderIds: Set<String>,
        person: String,
        borrowedOn: Long,
        dueOn: Long?,
        note: String? = null,
    ): AddResult {
        // These checks run before the transaction opens, so bad input throws and nothing is
        // written.
        require(holderIds.isNotEmpty()) { "A copy needs at least one owner" }
        require(person.isNotBlank()) { "A loan needs a name" }
        require(book.title.isNotBlank()) { "A book needs a title" }
        return writeTransaction {
            val work = findOrCreateWork(book)
            // If the work already has an active copy, nothing is written and the existing copy id
            // comes back as Duplicate.
            dao.activeCopyId(work.id)?.let { return@writeTransaction AddResult.Duplicate(it) }
            // Borrowing a work that is on the wish list removes the wish in the same transaction.
            dao.deleteWishForWork(work.id)
            val copyId = insertCopy(work.id, holderIds, status = CopyStatus.BORROWED)
            dao.insert(
                Loan(
                    copyId = copyId,
                    direction = LoanDirection.BORROWED,
                    person = person.trim(),
                    lentOn = borrowedOn,
                    dueOn = dueOn,
                    note = note?.trim()?.takeIf(String::isNotEmpty),
                ),
            )
            log(ActivityKind.BORROWED, work.id, person.trim())
            AddResult.Added(copyId)
        }
    }

    // Closes the open loan of a copy. A borrowed book goes back to its lender
    // (the copy is removed); a lent-out book comes home (the copy is owned again).
    // The return date never lies before the start of the loan.
    suspend fun markReturned(copyId: String, returnedOn: Long): Unit = writeTransaction {
        // A copy with no open loan is left untouched, so a second call does nothing.
        val loan = dao.openLoanOf(copyId) ?: return@writeTransaction
        // The date is clamped to the loan start: returnedOn 5 with lentOn 10 stores 10.
        dao.update(loan.copy(returnedOn = maxOf(returnedOn, loan.lentOn)))
        dao.setStatus(
            copyId,
            if (loan.direction == LoanDirection.BORROWED) CopyStatus.REMOVED else CopyStatus.OWNED,
        )
        // The activity is logged only while the copy row still exists.
        dao.copy(copyId)?.let { copy -> log(ActivityKind.RETURNED, copy.workId, loan.person) }
    }

    // ─── Editing a loan after the fact ───────────────────────────────────────

    /**
     * Rewrites a loan's metadata in place. Only the person, dates and note change.
     */
    suspend fun editLoan(loanId: String, person: String, lentOn: Long, dueOn: Long?, note: String?) {
        // Input is validated before the lookup, so bad input fails even for an unknown loan id.
        require(person.isNotBlank()) { "A loan needs a name" }
        // Equal dates pass; a null due date skips the check.
        require(dueOn == null || dueOn >= lentOn) { "Back-by date is before the lent-on date" }
        writeTransaction {
            val loan = requireNotNull(dao.loan(loanId)) { "No loan $loanId" }
            // A whitespace-only note is stored as null.
            dao.update(
                loan.copy(
                    person = person.trim(),
                    lentOn = lentOn,
                    dueOn = dueOn,
                    note = note?.trim()?.takeIf { it.isNotEmpty() },
                ),
            )
        }
    }

    // ─── Imported loans the user hasn't confirmed ────────────────────────────
    // Imported 'lent out' state lands as a review list. Confirmed = this copy
    // already has a loan record.

    suspend fun pendingImportedLoans(): List<ImportedLoan> {
        val copies = dao.copiesNow().associateBy { it.id }
        return dao.committedImportRows()
            .mapNotNull { row ->
                val copy = copies[row.copyId] ?: return@mapNotNull null
                val raw = row.raw
                // Only rows imported as lent out whose copy is still OWNED are listed.
                if (!raw.hasLoan || raw.loanDirection != LoanDirection.LENT_OUT || copy.status != CopyStatus.OWNED) {
                    return@mapNotNull null
                }
                // Any loan record counts as confirmation, even a returned one.
                if (dao.loansOf(copy.id) > 0) return@mapNotNull null // already confirmed
                ImportedLoan(
                    copyId = copy.id,
                    title = raw.title,
                    person = raw.loanPerson ?: "Unknown",
                    lentOn = raw.loanStart ?: raw.loanDue ?: copy.addedAt,
                    dueOn = raw.loanDue,
                )
            }
    }

    /**
     * Voert de openstaande geïmporteerde leningen door: per lening een uitgeleende
     * [Loan] en de kopie op [CopyStatus.LENT]. Een inleverdatum vóór de uitleendatum
     * vervalt. Geeft het aantal doorgevoerde leningen terug.
     */
    suspend fun applyImportedLoans(): Int = writeTransaction {
        var applied = 0
        for (loan in pendingImportedLoans()) {
            // A due date before the lend date is stored as null. A due date on the same day is
            // kept.
            dao.insert(
                Loan(
                    copyId = loan.copyId,
                    direction = LoanDirection.LENT_OUT,
                    person = loan.person,
                    lentOn = loan.lentOn,
                    dueOn = loan.dueOn?.takeIf { it >= loan.lentOn },
                ),
            )
            dao.setStatus(loan.copyId, CopyStatus.LENT)
            applied++
        }
        // This is zero when nothing is pending.
        applied
    }

    // ── Het boek ────────────────────────────────────────────────────────

    /** Het boek: eerder opgeslagen op ISBN-13, anders nieuw aangemaakt. */
    internal suspend fun findOrCreateWork(book: BookData): Work {
        // An existing work is found only by ISBN-13, so a book without an ISBN always creates a
        // new work. The early return also skips series linking and labels.
        book.isbn?.let { dao.workByIsbn13(it.isbn13) }?.let { return it }

        // Heeft het boek zelf geen reeksen, dan wordt de reeks uit de titel afgeleid;
        // de titel zonder reeksdeel wordt dan de titel van het werk.
        val fromTitle = if (book.series.isEmpty()) inferSeriesFromTitle(book.title) else null
        val work = Work(
            title = (fromTitle?.first ?: book.title).trim(),
            authors = book.authors.map { it.trim() }.filter { it.isNotEmpty() },
            isbn10 = book.isbn?.isbn10,
            isbn13 = book.isbn?.isbn13,
            openLibraryId = book.openLibraryId,
            googleBooksId = book.googleBooksId,
            coverUrl = book.coverUrl,
            coverHash = book.coverHash,
            year = book.year,
            publisher = book.publisher?.trim()?.ifEmpty { null },
            language = book.language?.trim()?.ifEmpty { null },
            description = plainDescription(book.description),
            descriptionCheckedAt =
                if (plainDescription(book.description) != null) nowMillis() else null,
            pageCount = book.pages,
            format = book.format,
            originalTitle = book.originalTitle?.trim()?.ifEmpty { null },
        )
        dao.insert(work)
        // De reeks uit de titel, anders de reeksen die het boek zelf meegeeft.
        val seriesHints: List<SeriesHint> = fromTitle?.let { listOf(it.second) } ?: book.series
        // Series inferred from the title replace the book's own list, which is empty in that case.
        linkSeries(work, seriesHints)
        fillLabels(work, book)
        return work
    }

    /** Labels vullen als het werk ze nog niet heeft gecontroleerd en het boek er heeft. */
    private suspend fun fillLabels(work: Work, book: BookData) {
        if (work.labelsCheckedAt != null || book.labels.isEmpty()) return
        storeLabels(work.id, book.labels)
    }

    /** Labels opslaan — vervangt wat er stond, zet [Work.labelsCheckedAt] en roept [applyAutomatic] aan. */
    private suspend fun storeLabels(workId: String, labels: List<SourceLabel>) {
        dao.deleteLabels(workId)
        dao.insertLabels(
            labels.map { WorkLabel(workId, it.source, it.label.trim(), it.weight) }
                .filter { it.label.isNotEmpty() }
                .distinctBy { it.source to it.label },
        )
        // The check time is set even when every label was filtered out.
        dao.setLabelsCheckedAt(workId, nowMillis())
        applyAutomatic(workId)
    }

    /**
     * Re-derives the automatic genres and tags of a work from its source labels.
     * Genres or tags set by the user are left untouched.
     */
    private suspend fun applyAutomatic(workId: String) {
        val work = dao.work(workId) ?: return
        val guessed = GenreMapper.guess(
            workId,
            dao.labelsOf(workId).map { SourceLabel(it.source, it.label, it.weight) },
        )
        if (!work.genresByUser) {
            // Genres are replaced as a whole; an empty guess leaves the work with no genres.
            dao.deleteGenres(workId)
            dao.insertGenres(guessed.genres)
        }
        if (work.tagsByUser) return // tags the user owns — don't touch them
        // Auto tags are deleted first, so whatever is still attached afterwards is what the filter
        // below keeps clear of duplicates.
        dao.deleteAutoTags(workId)
        val kept = dao.workTagsOf(workId).map { it.tagId }.toSet()
        val tags = guessed.tags.map { (name, labelSource) ->
            val tag = tagFor(name)
            WorkTag(workId, tag.id, labelSource)
        }.filter { it.tagId !in kept } // never shadow a tag that is still attached
        dao.insertWorkTags(tags)
        // Runs after the insert, so a tag that was detached above but guessed again is still in
        // use and is not deleted.
        dao.deleteUnusedTags()
    }

    // --- Cover overrides ---

    /**
     * Sets the cover of a work to the given hash.
     */
    suspend fun setCover(workId: String, hash: String): String? {
        return writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            setCoverInTransaction(work, hash)
        }
    }

    /**
     * Adopts an automatically matched cover; returns whether it was adopted: true only if the
     * matching DAO update reported at least one changed row.
     */
    suspend fun adoptCover(item: CoverToAdopt, hash: String): Boolean =
        writeTransaction {
            when (item.owner) {
                CoverOwner.WORK -> dao.adoptWorkCover(item.id, item.url, hash)
                CoverOwner.COPY -> dao.adoptCopyCover(item.id, item.url, hash)
                CoverOwner.BOX_SET -> dao.adoptBoxSetCover(item.id, item.url, hash)
            } > 0
        }

    /**
     * Removes the cover of a work, clearing a cover URL if one is set.
     */
    suspend fun removeCover(workId: String): String? =
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            if (work.coverUrl != null) {
                dao.update(work.copy(coverUrl = null))
            }
            setCoverInTransaction(work, null)
        }

    /** Matches a found book to an unlinked work that has an active copy on the shelf. */
    suspend fun manualMatch(found: BookData): Work? {
        // Any work with this ISBN ends the search here. A linked work, or one with no active copy,
        // gives null instead of falling through to the title match.
        found.isbn?.let { dao.workByIsbn13(it.isbn13) }?.let {
            return if (!it.isUnlinked()) null
            else it.takeIf { dao.activeCopyId(it.id) != null }
        }
        // Without an ISBN hit, look for an unlinked work without ISBN that is the same book.
        dao.allWorks()
            .firstOrNull {
                // Works that carry an ISBN are skipped, so a book is never matched by title to a
                // work with a different ISBN.
                it.isbn13 == null && it.isUnlinked() && sameBook(it, found) &&
                    dao.activeCopyId(it.id) != null
            }
            ?.let { return it }
        return gapPlaceholderOnShelf(found)
    }

    /** A work on the shelf without external ids whose series slot matches a series hint of the found book. */
    private suspend fun gapPlaceholderOnShelf(found: BookData): Work? {
        // The title is parsed only when the book has no series of its own. Hints without a
        // position are dropped because slots always have one.
        val hints = found.series.ifEmpty { listOfNotNull(seriesFromTitle(found.title)?.second) }
            .filter { it.position != null }
        if (hints.isEmpty()) return null
        return dao.allWorks().firstOrNull { work ->
            work.openLibraryId == null &&
                work.googleBooksId == null &&
                dao.activeCopyId(work.id) != null &&
                slots(work).any { (series, position) ->
                    hints.any { hint -> hint.position == position && seriesKey(hint.name) == seriesKey(series.name) }
                }
        }
    }

    /** The slots whose work title is the placeholder form "Series #N". */
    private suspend fun gapSlots(work: Work): List<Pair<Series, Double>> =
        slots(work).filter { (series, position) -> work.title == "${series.name} #${position.toInt()}" }

    /** All (series, position) slots a work stands for, gap or real. */
    private suspend fun slots(work: Work): List<Pair<Series, Double>> =
        dao.seriesOfWork(work.id).mapNotNull { link ->
            val position = link.position ?: return@mapNotNull null
            (dao.series(link.seriesId) ?: return@mapNotNull null) to position
        }

    /** Whether the work with [isbn13] has no online link yet, is not a placeholder and has a copy on hand. */
    suspend fun unlinkedOnShelf(isbn13: String): Boolean {
        val work = dao.workByIsbn13(isbn13) ?: return false
        if (!work.isUnlinked() || work.needsDetails) return false
        // An unlinked work with no active copy does not count as on the shelf.
        return dao.activeCopyId(work.id) != null
    }

    /** A copy of the work: a paperback one if the work has that, otherwise whatever is on hand. */
    suspend fun copyOfWork(workId: String): String? =
        activeCopyOf(workId, BookFormat.PAPERBACK) ?: dao.activeCopyId(workId)

    private fun Work.isUnlinked() =
        openLibraryId == null && googleBooksId == null && coverUrl == null

    /**
     * Whether [found] is the same book as [work]: the match keys of the first authors and the
     * titles, without any series part, have to agree.
     */
    private fun sameBook(work: Work, found: BookData): Boolean {
        val authorA = work.authors.firstOrNull()?.let(::authorMatchKey)
        val authorB = found.authors.firstOrNull()?.let(::authorMatchKey)
        // A work or result without authors never matches, even when both lack them.
        if (authorA == null || authorA != authorB) return false

        // Titles are compared without their series part and word by word, so a title with a series
        // part still matches the same title without one.
        val titleA = seriesFromTitle(work.title)?.first ?: work.title
        val titleB = seriesFromTitle(found.title)?.first ?: found.title
        return words(titleA) == words(titleB)
    }

    /**
     * Attach search results to an existing work, filling only what the work doesn't have yet. A
     * work that still needs details takes the result as a placeholder instead.
     *
     * With [useOnlineCover] the stored cover is dropped; returns the hash of that cover when no
     * other work uses it any more.
     */
    suspend fun linkOnline(workId: String, found: BookData, useOnlineCover: Boolean = false): String? =
        writeTransaction {
            val work = dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
            if (work.needsDetails) {
                applyPlaceholder(work, found)
                return@writeTransaction null
            }

            // An unlinked work without ISBN that fills a gap in a series takes the online title.
            val fillsGap = work.isbn13 == null && work.isUnlinked() && gapSlots(work).isNotEmpty()

            // The found ISBN is only taken when the work has none and no other work has it.
            val isbn = found.isbn?.takeIf { work.isbn13 == null && dao.workByIsbn13(it.isbn13) == null }

            // Fill gaps only: what the work already has stays.
            val updated = work.copy(
                title = if (fillsGap) {
                    (seriesFromTitle(found.title)?.first?.takeIf { found.series.isEmpty() } ?: found.title).trim()
                } else {
                    work.title
                },
                isbn10 = work.isbn10 ?: isbn?.isbn10,
                isbn13 = work.isbn13 ?: isbn?.isbn13,
                openLibraryId = work.openLibraryId ?: found.openLibraryId,
                googleBooksId = work.googleBooksId ?: found.googleBooksId,
                coverUrl = work.coverUrl ?: found.coverUrl,
                year = work.year ?: found.year,
                publisher = work.publisher ?: found.publisher?.trim()?.takeIf { it.isNotEmpty() },
                language = work.language ?: found.language?.trim()?.takeIf { it.isNotEmpty() },
                description = work.description ?: plainDescription(found.description),
            )
            dao.update(updated)

            // Series are only linked when the work has none, so existing series links stay as they
            // are.
            if (dao.seriesCount(workId) == 0) linkSeries(work, found.series)

            fillLabels(work, found)

            // Without an online cover the stored one is kept, so the work is never left with no
            // cover at all.
            if (!useOnlineCover || found.coverUrl == null) return@writeTransaction null
            setCoverInTransaction(work, null)
        }

    /**
     * Point a work's cover at [hash]. Returns the hash it replaced, but only when no work uses it
     * any more.
     */
    private suspend fun setCoverInTransaction(work: Work, hash: String?): String? {
        // Clear the hash before counting, so this work no longer counts as a user of the old
        // cover.
        dao.setCoverHash(work.id, hash)
        val replaced = work.coverHash ?: return null
        // Re-setting the same hash replaces nothing; returning it would hand back a cover this
        // work still uses.
        if (replaced == hash) return null
        return if (dao.worksWithCover(replaced) == 0) replaced else null
    }
    /** Volume positions in this series that are wished for. */
    fun wishedPositions(seriesId: String) = dao.wishedPositions(seriesId)

    /**
     * Records a wish — the desired item is a [Work], not a copy. Wanting a copy
     * of a book already wished in another format is the same wish, not two.
     */
    suspend fun wish(book: BookData, wantedBy: Set<String>, format: BookFormat? = null): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        require(book.title.isNotBlank()) { "A book needs a title" }
        return writeTransaction {
            val work = findOrCreateWork(book)
            // An active copy is checked before any existing wish, so owning the work wins and
            // returns OnShelf even when a wish is already on record.
            activeCopyOf(work.id, format)?.let { return@writeTransaction WishResult.OnShelf(it) }
            // Wishes are looked up by work alone, so asking again in another format returns the
            // existing wish instead of adding a second one.
            dao.wishForWork(work.id)?.let { return@writeTransaction WishResult.AlreadyWished(it.id) }
            WishResult.Wished(insertWish(work.id, wantedBy, format = format))
        }
    }

    /**
     * Wants one volume of a series by position. If you already own that volume,
     * wishing for it again only makes sense as a re-read — fine, but owning the
     * position is not, by itself, an answer to "already have it?"
     */
    suspend fun wishVolume(seriesId: String, number: Int, wantedBy: Set<String>): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        return writeTransaction {
            // Positions are stored as Double, so the Int volume number is converted before it is
            // compared.
            dao.wishForVolume(seriesId, number.toDouble())?.let {
                return@writeTransaction WishResult.AlreadyWished(it.id)
            }
            // Reuse a work already at this position that has no active copy; otherwise
            // create a placeholder work for the volume and place it in the series.
            val work = dao.worksAt(seriesId, number.toDouble()).firstOrNull { dao.activeCopyId(it.id) == null }
                ?: run {
                    val s = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
                    // Only the first author row for this series is used here, while seriesGaps
                    // merges all rows.
                    val authors = dao.seriesAuthors().firstOrNull { it.seriesId == seriesId }
                        ?.authors ?: emptyList()
                    // For example, series "Dune" and number 3 give the title "Dune #3".
                    Work(title = "${s.name} #$number", authors = authors)
                        .also { dao.insert(it); dao.upsert(WorkSeries(it.id, seriesId, number.toDouble())) }
                }
            WishResult.Wished(insertWish(work.id, wantedBy))
        }
    }

    /** Volume numbers mapped to their titles, for labelling. */
    fun volumeTitles(seriesId: String) = dao.volumeTitles(seriesId)

    /**
     * Incomplete series with their missing volume numbers and their authors.
     */
    suspend fun seriesGaps(): List<SeriesGap> {
        // A series with no owned positions has no entry here, so it gets no missing volumes and is
        // filtered out.
        val owned = dao.ownedPositions().groupBy({ it.seriesId }, { it.position })
        val authors = dao.seriesAuthors().groupBy({ it.seriesId }) { it.authors }
            .mapValues { (_, grouped) -> grouped.flatten().distinct() }
        return dao.allSeries().map { series ->
            SeriesGap(
                series = series,
                missing = owned[series.id]?.let { seriesProgress(it, series.totalVolumes).missing } ?: emptyList(),
                authors = authors[series.id] ?: emptyList(),
            )
        }.filter { it.missing.isNotEmpty() }
    }

  /**
   * Fills in the given volumes of a series at their positions; does nothing for an unknown series.
   *
   * A position is only touched when every work already there carries the placeholder title
   * `"${series.name} #${position}"`. The first work at that position is updated in place; with
   * none there, a new work is inserted and linked to the series at that position. A volume whose
   * ISBN is already stored on a work is saved without an ISBN.
   */
  public suspend fun saveGapVolumes(seriesId: String, volumes: List<HardcoverVolume>) {
    writeTransaction {
      val stored = dao.series(seriesId) ?: return@writeTransaction
      for (volume in volumes) {
        val atPosition = dao.worksAt(seriesId, volume.position.toDouble())
        // Any work here with a non-placeholder title skips the position. An empty position passes,
        // since any() is false on an empty list.
        if (atPosition.any { it.title != "${stored.name} #${volume.position}" }) continue
        // This checks every stored work, so a volume whose ISBN is already stored is saved without
        // one.
        val isbn = volume.isbn?.takeUnless { dao.workByIsbn13(it.isbn13) != null }
        val existing = atPosition.firstOrNull()
        val gapWork = existing
          ?: Work(
            title = volume.title,
            authors = volume.authors,
          )
        val updated =
          gapWork.copy(
            title = volume.title,
            authors = volume.authors,
            isbn10 = isbn?.isbn10,
            isbn13 = isbn?.isbn13,
            coverUrl = volume.coverUrl,
          )
        if (existing != null) {
          dao.update(updated)
        } else {
          dao.insert(updated)
          // Only a newly inserted work needs linking. Works found by worksAt are already linked at
          // this position.
          dao.upsert(WorkSeries(workId = updated.id, seriesId = seriesId, position = volume.position.toDouble()))
        }
      }
    }
  }

  /** Everything known about a work, as one observable document. */
  public fun workView(workId: String): Flow<WorkView?> = dao.workView(workId)

  /**
   * Wishes a work for the `wantedBy` readers.
   *
   * The work must already be in the library; otherwise an [IllegalArgumentException] names the id.
   * Returns [WishResult.OnShelf] when an active copy is present (of [format], when given), and
   * [WishResult.AlreadyWished] when the work is already wished.
   *
   * @param wantedBy at least one reader
   */
  public suspend fun wishWork(workId: String, wantedBy: Set<String>, format: BookFormat? = null): WishResult {
    // An empty set fails here, before a write transaction is opened.
    require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
    return writeTransaction {
      dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
      // The shelf is checked before the existing wish, so an active copy wins even when a wish
      // exists.
      activeCopyOf(workId, format)?.let { return@writeTransaction WishResult.OnShelf(it) }
      dao.wishForWork(workId)?.let { return@writeTransaction WishResult.AlreadyWished(it.id) }
      WishResult.Wished(insertWish(workId, wantedBy, format = format))
    }
  }

  /**
   * Resolves an edition to its active copy on the shelf or else to its known work, without
   * writing anything; null when the work is unknown.
   */
  public suspend fun findOnline(book: BookData): OnlineOpen? {
    val work = knownWork(book) ?: return null
    return dao.activeCopyId(work.id)?.let(OnlineOpen::OnShelf) ?: OnlineOpen.Work(work.id)
  }
    // --- copies: add ----------------------------------------------------------

    /**
     * Add a book to the shelf, resolved against the known works when a hit is found. Enrichment
     * only runs for a book that is new to the library.
     *
     * [format] is the caller's *decision* (e.g. "I have an ebook"). `null` leaves the choice to
     * [copyFormat] for the resolved work.
     */
    suspend fun addOnlineToShelf(
        book: BookData,
        ownerIds: Set<String>,
        enrich: suspend (BookData) -> BookData = { it },
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        // Enrichment runs before the transaction opens, so a slow or failing enrich never holds
        // the write open and nothing is written if it throws.
        val enriched = enrichIfNew(book, enrich)
        return writeTransaction {
            // The lookup uses the caller's book; the enriched data is only used when a new work
            // has to be created.
            val work = knownWork(book) ?: findOrCreateWork(enriched)
            val chosen = copyFormat(work, format)

            // Guard inside the same transaction that inserts, so the duplicate check and the
            // insert cannot interleave with another write.
            activeCopyOf(work.id, chosen)?.let { return@writeTransaction AddResult.Duplicate(it) }

            // Owning a copy closes the wish for this work. When the book carries no source URL,
            // the wish's one carries over to the new copy.
            val wisSourceUrl = book.sourceUrl ?: dao.wishForWork(work.id)?.sourceUrl
            // The wish's source URL must be read before this delete, or it is lost.
            dao.deleteWishForWork(work.id)
            AddResult.Added(insertCopy(work.id, ownerIds, sourceUrl = wisSourceUrl, format = chosen, platform = platform, isbn = book.isbn, publisher = book.publisher))
        }
    }

    /**
     * Record a wish for a book. New works enrich once before the dedupe-and-write transaction.
     */
    suspend fun wishOnline(
        book: BookData,
        wantedBy: Set<String>,
        enrich: suspend (BookData) -> BookData,
        format: BookFormat? = null,
    ): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        val enriched = enrichIfNew(book, enrich)
        return writeTransaction {
            val work = knownWork(book) ?: findOrCreateWork(enriched)

            // A copy in this format is already on the shelf: nothing to wish for.
            activeCopyOf(work.id, format)?.let { return@writeTransaction WishResult.OnShelf(it) }

            // One work, one wish.
            dao.wishForWork(work.id)?.let { existing ->
                // Fill in the source URL on the existing wish when it has none yet.
                book.sourceUrl?.let { dao.setWishSourceUrlIfMissing(existing.id, it) }
                // This call's readers and format are not applied to the existing wish.
                return@writeTransaction WishResult.AlreadyWished(existing.id)
            }
            WishResult.Wished(insertWish(work.id, wantedBy, book.sourceUrl, format))
        }
    }

    /**
     * Attach a source URL to the wish that already wants this work, without
     * overwriting a source already kept. Does nothing when the work is not wished.
     */
    suspend fun addWishSource(workId: String, url: String) = writeTransaction {
        dao.wishForWork(workId)?.let { item -> dao.setWishSourceUrlIfMissing(item.id, url) }
    }

    /**
     * Enrich fetched metadata only when the book would become a NEW work; a book
     * that matches a known work is returned unchanged.
     */
    private suspend fun enrichIfNew(
        book: BookData,
        enrich: suspend (BookData) -> BookData,
    ): BookData = if (knownWork(book) == null) enrich(book) else book

    /**
     * The existing work this book data matches: by ISBN-13 first, then by Open
     * Library id, Google Books id, or [sameBook].
     */
    private suspend fun knownWork(book: BookData): Work? {
        // An ISBN-13 hit returns at once. With no ISBN or no hit, the id and sameBook checks
        // follow.
        book.isbn?.let { isbn ->
            dao.workByIsbn13(isbn.isbn13)?.let { return it }
        }
        // This scans every work, and the first match in allWorks order wins. The null checks stop
        // two works that both lack an id from matching each other.
        return dao.allWorks().firstOrNull { work ->
            (book.openLibraryId != null && work.openLibraryId == book.openLibraryId) ||
                (book.googleBooksId != null && work.googleBooksId == book.googleBooksId) ||
                sameBook(work, book)
        }
    }

    /**
     * Shelve a work — new, or another copy of one owned already. An active copy of
     * the SAME work *and edition* (format) blocks; a different edition is OK.
     * Returns [AddResult.Duplicate] with the blocking copy when refused.
     *
     * The duplicate check runs inside the write transaction.
     */
    suspend fun addWorkToShelf(
        workId: String,
        ownerIds: Set<String>,
        format: BookFormat? = null,
        platform: String? = null,
        /** True when the user explicitly chose to own another copy anyway. */
        another: Boolean = false,
        isbn: Isbn? = null,
        publisher: String? = null,
    ): AddResult {
        // This is checked before the transaction opens, so an ownerless call throws
        // IllegalArgumentException without reaching the dao.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        return writeTransaction {
        val work = dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
        val chosen = copyFormat(work, format)
        // With another set, the duplicate check is skipped and a further copy of the same edition
        // is shelved.
        if (!another) {
            val existing = activeCopyOf(workId, chosen)
            // Returning here leaves the wish untouched, so a refused add keeps the work wished and
            // hands back the blocking copy.
            if (existing != null) return@writeTransaction AddResult.Duplicate(existing)
        }
        // Read the wish's source link before the wish is deleted by this add.
        val sourceUrl = dao.wishForWork(workId)?.sourceUrl
        // A shelved work is no longer wished.
        dao.deleteWishForWork(workId)
        AddResult.Added(
            insertCopy(
                workId, ownerIds, sourceUrl = sourceUrl, format = chosen,
                platform = platform, isbn = isbn, publisher = publisher,
            ),
        )
        }
    }

    /** Whether this volume is already wished: the work id of that wish, if any. */
    suspend fun wishedWorkId(seriesId: String, number: Int): String? =
        dao.wishForVolume(seriesId, number.toDouble())?.workId

    /**
     * Record a want: the wish row, its members, and a WISHED activity entry that
     * names the member only when there is exactly one. Returns the new wish id.
     */
    private suspend fun insertWish(
        workId: String,
        wantedBy: Set<String>,
        sourceUrl: String? = null,
        format: BookFormat? = null,
    ): String {
        val item = WishItem(
            workId = workId,
            createdAt = nowMillis(), sourceUrl = sourceUrl, format = format,
        )
        dao.insert(item)
        dao.insertWishMembers(wantedBy.map { WishItemMember(item.id, it) })
        // singleOrNull gives null for zero or several members, so the entry then names nobody.
        log(ActivityKind.WISHED, workId, memberId = wantedBy.singleOrNull())
        return item.id
    }


    /** The id of the wish for [isbn13], if we wish for it. */
    suspend fun wishIdForIsbn(isbn13: String): String? =
        dao.workByIsbn13(isbn13)?.let { dao.wishForWork(it.id)?.id }

    /**
     * Turn a wish into a copy in the collection and delete the wish. Without [ownerIds]
     * the copy's owners are the wish's members.
     *
     * Buying a work that already has an active copy in that format lands it on that copy.
     * Returns the copy's id.
     */
    suspend fun markBought(wishId: String, ownerIds: Set<String>? = null): String =
        writeTransaction {
            val wish = dao.wish(wishId) ?: throw IllegalArgumentException("No wish $wishId")
            val owners = ownerIds ?: dao.wishMemberIds(wishId).toSet()
            // An explicit empty ownerIds, or a wish without members, fails here before any copy is
            // written.
            require(owners.isNotEmpty()) { "A copy needs at least one owner" }
            val work = dao.work(wish.workId) ?: throw IllegalArgumentException("No work ${wish.workId}")
            // The copy's format follows from the work and the format the wish asked for.
            val format = copyFormat(work, wish.format)

            // When an active copy already exists, it is returned as is, and the owners and
            // sourceUrl are not applied to it.
            val copyId = activeCopyOf(wish.workId, format) ?: insertCopy(
                workId = wish.workId,
                sourceUrl = wish.sourceUrl,
                format = format,
                ownerIds = owners,
            )
            // The wish is deleted only after a copy id has been found or created.
            dao.deleteWish(wishId)
            copyId
        }

    /** Deletes the wish. */
    suspend fun removeWish(wishId: String): Unit = writeTransaction { dao.deleteWish(wishId) }

    // ── The import ──

    // Commit one staged row once its plan is complete. Idempotent: a COMMITTED
    // row answers with the copy it already wrote. A failed check throws before
    // anything is written.
    suspend fun commitImportRow(importKey: String, plan: CommitPlan): ImportCommit = writeTransaction {
        val row = requireNotNull(dao.importRow(importKey)) { "No staged row $importKey" }
        if (row.status == ImportRowStatus.COMMITTED) {
            // A COMMITTED row without a copy id throws here.
            return@writeTransaction ImportCommit(requireNotNull(row.copyId), attached = false, already = true)
        }
        require(row.status == ImportRowStatus.MATCHED || row.status == ImportRowStatus.ACCEPTED) {
            "Row $importKey is still ${row.status}"
        }
        // All checks run before the first write, so a rejected plan leaves nothing behind.
        require(plan.missing.isEmpty()) { "Row $importKey still needs ${plan.missing}" }
        require(plan.owners.isNotEmpty()) { "A copy needs at least one owner" }
        val book = requireNotNull(row.match?.chosen) { "Row $importKey has no book chosen" }
        require(book.title.isNotBlank()) { "A book needs a title" }

        // 1. The work: a known work (with its labels filled in), or a found or new one.
        val known = knownWork(book)
        val work = known ?: findOrCreateWork(book)
        if (known != null) fillLabels(known, book)
        // Any wish for the work is removed, whatever the plan's copy status is.
        dao.deleteWishForWork(work.id)

        // 2. The note text: the plan's notes and its plain tags, or null when both are absent.
        val notesText = listOfNotNull(
            plan.notes,
            plan.plainTags.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Tags: "),
        ).joinToString(NOTE_BREAK).ifEmpty { null }

        // 3. The copy: claim an existing unclaimed one and fill its missing purchase
        //    fields, or insert a new copy with its owners.
        val existingUnclaimed = known?.takeIf { plan.copyStatus == CopyStatus.OWNED }
            ?.let { dao.unclaimedCopyId(it.id) }?.let { dao.copy(it) }
        // A copy is claimed only for a known work with an OWNED plan, and a claimed copy keeps its
        // own owners and status. Purchase fields are filled only where they are still null, so
        // recorded values are never overwritten.
        val copy = if (existingUnclaimed != null) {
            existingUnclaimed.copy(
                purchasedFrom = existingUnclaimed.purchasedFrom ?: plan.purchasedFrom,
                purchasePriceCents = existingUnclaimed.purchasePriceCents ?: plan.purchasePriceCents,
                purchaseCurrency = existingUnclaimed.purchaseCurrency ?: plan.purchaseCurrency,
                purchasedAt = existingUnclaimed.purchasedAt ?: plan.purchasedAt,
            ).also { dao.update(it) }
        } else {
            Copy(
                workId = work.id, status = plan.copyStatus, addedAt = nowMillis(),
                purchasedFrom = plan.purchasedFrom, purchasePriceCents = plan.purchasePriceCents,
                purchaseCurrency = plan.purchaseCurrency, purchasedAt = plan.purchasedAt,
            ).also {
                dao.insert(it)
                dao.insert(plan.owners.map { member -> CopyOwner(it.id, member) })
            }
        }
        // The readings, per member, skipped where the status is already current.
        plan.readings.forEach { reading ->
            val status = currentReading(dao.readingsNow(reading.memberId, work.id))?.status
            if (status != reading.status) {
                dao.upsert(
                    ReadingEvent(
                        memberId = reading.memberId, workId = work.id, status = reading.status,
                        startedAt = reading.startedAt, endedAt = reading.endedAt,
                        ratingQuarters = reading.ratingQuarters,
                    ),
                )
            }
        }
        // The note goes to the first owner, which always exists because of the owner check above.
        // Example: notes "Signed" with tags a and b give "Signed\n\nTags: a, b". No notes and no
        // tags give null, so nothing is inserted.
        notesText?.let { insertNote(work.id, it, plan.owners.first()) }

        // 4. Mark the staged row committed with its copy.
        dao.update(row.copy(status = ImportRowStatus.COMMITTED, copyId = copy.id))
        ImportCommit(copyId = copy.id, attached = existingUnclaimed != null || known != null, already = false)
    }


    /**
     * Commits one staged row. [planned] is interpreted by the pure [goodreadsAction] against the
     * reading's state *now*. Overwrite is explicit per row and never means delete: readings
     * Spinebound wrote survive it.
     *
     * Only the chosen reader is written to: a reading on the wrong profile is a mistake the import
     * must never make. A row that is already committed is not committed a second time.
     */
    suspend fun commitGoodreadsRow(
        importKey: String,
        memberId: String,
        workId: String,
        planned: List<PlannedReading>,
        overwrite: Boolean,
    ): GoodreadsOutcome = writeTransaction {
        fun event(reading: PlannedReading, id: String = newId()) = ReadingEvent(
            id = id,
            memberId = reading.memberId,
            workId = workId,
            status = reading.status,
            startedAt = reading.startedAt,
            endedAt = reading.endedAt,
            ratingQuarters = reading.ratingQuarters,
        )

        val row = requireNotNull(dao.importRow(importKey)) { "No staged row $importKey" }
        // This check comes before the status check below, so committing a row twice returns
        // ALREADY instead of failing.
        if (row.status == ImportRowStatus.COMMITTED) return@writeTransaction GoodreadsOutcome.ALREADY
        require(row.status == ImportRowStatus.MATCHED || row.status == ImportRowStatus.ACCEPTED) {
            "Row $importKey is still ${row.status}"
        }
        require(planned.all { it.memberId == memberId }) {
            "A Goodreads import only writes the chosen reader's events"
        }

        // Read inside the transaction, so the plan is judged against the readings as they are at
        // commit time.
        val now = dao.readingsNow(memberId, workId)
        var action = goodreadsAction(now, planned)
        if (action is GoodreadsAction.Conflict) {
            // The row is not marked committed here, so it stays staged and can be committed again
            // later with overwrite.
            if (!overwrite) return@writeTransaction GoodreadsOutcome.KEPT
            // Explicit overwrite: the Goodreads events, alone. This deletes nothing --- the
            // readings Spinebound wrote stay.
            action = GoodreadsAction.Apply(emptyList(), action.goodreads)
        }

        if (action is GoodreadsAction.Apply) {
            action.earlier.forEach {
                dao.upsert(event(it, newId(0L)))
            }
            action.main?.let {
                dao.upsert(event(it))
            }
            // by id: it is replaced, never appended.
            action.rate?.let { dao.upsert(it) }
        }
        // Reached by every action except a refused conflict, so even a row that wrote nothing is
        // marked committed.
        dao.update(row.copy(status = ImportRowStatus.COMMITTED))
        if (action is GoodreadsAction.Apply) GoodreadsOutcome.ADDED else GoodreadsOutcome.ALREADY
    }

    /** Resolves [hints] to series and links [work] to each of them once. */
    internal suspend fun linkSeries(work: Work, hints: List<SeriesHint>) {
        // Returns before loading every series when there is nothing to link.
        if (hints.isEmpty()) return
        val normaliser = SeriesNormaliser(
            dao.allSeries(),
            dao.seriesAuthors().groupBy({ it.seriesId }) { it.authors }.mapValues { it.value.flatten() },
        )
        // Hints naming the same series link once; the first hint's position wins.
        val resolved = hints.map { hint ->
            WorkSeries(work.id, normaliser.resolve(hint, work.authors).id, hint.position)
        }.distinctBy { it.seriesId }
        dao.upsert(normaliser.changed)
        resolved.forEach { dao.upsert(it) }
    }

    /**
     * Links a series to every library work that has none yet and isn't dismissed
     * as "not a series". Hints come from [hardcover], which is called for at most
     * [maxHardcover] works per pass (a failing call counts as no hints). Otherwise
     * they come from the work's title, or from a numbered title stem shared with
     * other works. Never overrides existing series links, and respects a
     * "not a series" dismissal.
     */
    public suspend fun detectSeries(
        hardcover: (suspend (Work) -> List<SeriesHint>)? = null,
        maxHardcover: Int = 2,
    ): SeriesDetection {
        val pending = libraryWorks().filter { !it.seriesDismissed && dao.seriesOfWork(it.id).isEmpty() }
        // Stems are taken from the whole pending list before any linking, so every work in this
        // pass sees the same stems.
        val stems = numberedStems(pending)
        var network = 0
        var detected = 0
        for (work in pending) {
            // The budget counts attempted calls, so a call that fails or returns nothing still
            // uses up one of the maxHardcover slots.
            val hc = if (hardcover != null && network < maxHardcover) {
                network++
                runCatching { hardcover(work) }.getOrNull().orEmpty()
            } else {
                emptyList()
            }
            // Title and stem hints are a fallback, used only when hardcover was skipped or gave no
            // hints. The title guess wins over the stem, so there is at most one fallback hint.
            val hints = hc.ifEmpty {
                listOfNotNull(inferSeriesFromTitle(work.title)?.second ?: stems[work.id])
            }
            if (hints.isEmpty()) continue
            val linked = writeTransaction {
                // Re-check inside the transaction before linking.
                if (dao.seriesOfWork(work.id).isNotEmpty()) return@writeTransaction false
                if (dao.work(work.id)?.seriesDismissed == true) return@writeTransaction false
                linkSeries(work, hints)
                true
            }
            if (linked) detected++
        }
        return SeriesDetection(examined = pending.size, linked = detected)
    }

    /**
     * Fill a missing series placement on one work. A work without any series
     * link is linked from [hints]; a work joined to exactly one series with no
     * position gets its number, provided some hint names the same series and
     * carries a position. Never moves anything between series, never overrides
     * an existing placement, skips works that still need details, and respects
     * a "not a series" dismissal. Returns whether anything changed.
     */
    public suspend fun fillSeries(workId: String, hints: List<SeriesHint>): Boolean = writeTransaction {
        val work = dao.work(workId) ?: return@writeTransaction false
        if (work.seriesDismissed || work.needsDetails || hints.isEmpty()) return@writeTransaction false
        val links = dao.seriesOfWork(workId)
        if (links.isEmpty()) {
            linkSeries(work, hints)
            return@writeTransaction true
        }
        // Several links, or one link that already has a position, are left unchanged.
        if (links.size != 1 || links[0].position != null) return@writeTransaction false
        val normalizedKey = dao.series(links[0].seriesId)?.normalizedKey
        val hint = hints.firstOrNull { seriesKey(it.name) == normalizedKey && it.position != null }
            ?: return@writeTransaction false
        val position = hint.position ?: return@writeTransaction false
        dao.upsert(links[0].copy(position = position))
        true
    }

    suspend fun previewHardcoverSeries(
        workIds: Collection<String>,
        find: suspend (Work) -> List<SeriesHint>,
    ): SeriesPreview {
        val seriesById = dao.allSeries().associateBy { it.id }

        suspend fun sameAsFound(workId: String, found: List<SeriesHint>): Boolean {
            val current = dao.seriesOfWork(workId)
            // Matches only when both lists have the same size and every hint has a link with the
            // same normalized name, position and, if the hint gives one, total volumes.
            return found.size == current.size && found.all { hint ->
                current.any { link ->
                    val series = seriesById[link.seriesId]
                    series != null &&
                        series.normalizedKey == seriesKey(hint.name) &&
                        (hint.totalVolumes == null || series.totalVolumes == hint.totalVolumes) &&
                        link.position == hint.position
                }
            }
        }

        val changes = mutableListOf<SeriesChange>()
        val unmatched = mutableListOf<String>()
        // Unknown ids are dropped, and works still needing details are skipped without counting as
        // unmatched.
        for (work in workIds.mapNotNull { dao.work(it) }.filter { !it.needsDetails }) {
            // A failed lookup counts as finding nothing.
            val found = runCatching { find(work) }.getOrNull().orEmpty()
            if (found.isEmpty()) {
                unmatched += work.title
                continue
            }
            if (!sameAsFound(work.id, found)) changes += SeriesChange(work.id, work.title, found)
        }
        return SeriesPreview(changes, unmatched)
    }

    /**
     * Apply series found by [previewHardcoverSeries] as one transaction. Returns how many changes
     * matched a known work.
     */
    suspend fun applyHardcoverSeries(changes: List<SeriesChange>): Int =
        writeTransaction {
            changes.count { change ->
                val work = dao.work(change.workId) ?: return@count false
                // Old series links are dropped, deleting series left empty, before relinking from
                // the hints.
                for (link in dao.seriesOfWork(work.id)) {
                    dao.removeFromSeries(work.id, link.seriesId)
                    dao.deleteSeriesIfEmpty(link.seriesId)
                }
                dao.setSeriesDismissed(work.id, false)
                linkSeries(work, change.hints)
                true
            }
        }

    /** Puts a work in the series with the given name, creating the series if needed. */
    suspend fun setSeries(workId: String, name: String, position: Double?) {
        require(name.isNotBlank()) { "A series needs a name" }
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            // Setting a series by hand undoes an earlier dismissal.
            if (work.seriesDismissed) dao.setSeriesDismissed(workId, false)
            // If no series or several series match the name, linkSeries handles it instead.
            val existing = dao.allSeries().filter { it.name.equals(name.trim(), ignoreCase = true) }
            // Reuse the one existing series with this name, ignoring case.
            existing.singleOrNull()?.let { dao.upsert(WorkSeries(workId, it.id, position)) }
                ?: linkSeries(work, listOf(SeriesHint(name.trim(), position)))
        }
    }

    /**
     * Resolves a box set: which series it collects and which work stands at
     * each whole-numbered position of that series. The series the box work is
     * already linked to wins; otherwise the book's first series hint, a
     * similar existing series, or the name taken from the box title decides.
     * The box work itself is left out of the entries. Where several works
     * share a position, one with an active copy is preferred.
     */
    suspend fun boxSetSeries(box: BookData, boxWorkId: String?): BoxSetSeries {
        val all = dao.allSeries()
        // A top-level series the box work is already linked to.
        val parent = boxWorkId?.let { id ->
            dao.seriesOfWork(id).firstNotNullOfOrNull { link ->
                all.firstOrNull { it.id == link.seriesId && it.parentSeriesId == null }
            }
        }
        val boxName = boxSetSeriesName(box.title)
        // Only look for a similar series when nothing else names one.
        val similar = if (parent == null && box.series.isEmpty() &&
            all.none { it.normalizedKey == seriesKey(boxName) && it.parentSeriesId == null }
        ) similarSeries(all, boxName, box.authors, boxWorkId) else null
        val name = parent?.name
            ?: box.series.firstOrNull()?.name
            ?: similar?.name
            ?: boxName

        // Without a stored series there are no entries to report.
        val series = parent
            ?: all.firstOrNull { it.normalizedKey == seriesKey(name) && it.parentSeriesId == null }
            ?: return BoxSetSeries(name, box.series.firstOrNull()?.totalVolumes, emptyMap())

        // Drop the box work so it never appears as one of its own volumes.
        val shelf = dao.seriesEntries(series.id).filter { it.workId != boxWorkId }
        // Only whole positions from 1 up count, so 3.0 becomes deck 3 while 2.5 and 0.0 are
        // dropped. maxBy ranks true above false, so a work with an active copy wins, and ties keep
        // the first listed.
        val byDeck = shelf
            .mapNotNull { s -> s.position?.takeIf { it >= 1.0 && it % 1.0 == 0.0 }?.let { it.toInt() to s.workId } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, works) ->
                works.mapNotNull { dao.work(it) }
                    .map { it to (dao.activeCopyId(it.id) != null) }
                    .maxBy { it.second }
            }
        // Name and total volumes come from the stored series, not the book's hint.
        return BoxSetSeries(series.name, series.totalVolumes, byDeck)
    }

    /**
     * A top-level series sharing a significant word with the box set's name, that also
     * holds a work (other than the box itself) by one of the box set's authors. If none
     * or several qualify, completeness can't be vouched for: null.
     */
    private suspend fun similarSeries(all: List<Series>, name: String, authors: List<String>, boxWorkId: String?): Series? {
        val words = seriesWords(name)
        // A name made only of filler words leaves nothing to match on, so no series is returned.
        if (words.isEmpty()) return null
        val authorKeys = authors.map { authorMatchKey(it) }.toSet()
        val similar = all
            // only top-level series are considered
            .filter { it.parentSeriesId == null && seriesWords(it.name).any { w -> w in words } }
            .filter { series ->
                dao.seriesEntries(series.id).any { e ->
                    if (e.workId == boxWorkId) return@any false // the box's own listing isn't corroboration
                    // A listed work missing from the dao yields null, and "== true" counts that as
                    // no corroboration.
                    dao.work(e.workId)?.authors
                        ?.any { authorMatchKey(it) in authorKeys } == true
                }
            }
        // Several matching series are as ambiguous as none, so exactly one is required rather than
        // picking the first.
        return similar.singleOrNull()
    }

    /** Distinctive words of a name, for fuzzy matching. */
    private fun seriesWords(text: String): Set<String> =
        Regex("[a-z0-9]+").findAll(text.lowercase().replace("'s", "").replace("’s", ""))
            .map { it.value }
            .filter {
                // Generic words like these would tie unrelated series together.
                it !in setOf(
                    "the", "of", "and", "a", "an", "world", "complete", "collection",
                    "series", "books", "book",
                )
            }
            .toSet()

    /** A work by this title (and, when given, author).
     *  Strict word equality of titles, not FTS alone: "The Rising Tide" must not merge with
     *  "The Long Rising Tide". Returns null when unknown — a given author must match, so a
     *  same-titled work by someone else never counts. The flag reports whether an active
     *  copy exists. */
    suspend fun workTitled(title: String, author: String?): Pair<Work, Boolean>? {
        // When the title yields no search terms, the work is treated as unknown. The query takes
        // the terms as written, the way search passes them.
        val hit = dao.searchWorkIds(searchTerms(title).joinToString(" ").ifEmpty { return null })
            .mapNotNull { dao.work(it) }
            .firstOrNull { w ->
                words(w.title) == words(title) &&
                    (author == null || w.authors.any { authorMatchKey(it) == authorMatchKey(author) })
            } ?: return null
        return hit to (dao.activeCopyId(hit.id) != null)
    }
    /**
     * Add a box set: [volumes] filed under [seriesName], written in one transaction.
     * Box sets themselves must be supported when [keepBox] is set.
     */
    @Suppress("LongParameterList")
    public suspend fun addBoxSet(
        seriesName: String,
        volumes: List<BoxSetVolume>,
        ownerIds: Set<String>,
        shelfId: String?,
        boxCopyId: String?,
        boxData: BookData?,
        keepBox: Boolean,
    ): List<String> {
        // All checks run before the transaction opens, so bad input writes nothing.
        if (keepBox) requireBoxSets()
        require(seriesName.isNotBlank()) { "A box set needs a series name" }
        require(volumes.isNotEmpty() && volumes.none { it.book.title.isBlank() }) { "Every book needs a title" }
        return writeTransaction {
            val added = AddBoxSetBody(boxCopyId, ownerIds, shelfId, this, volumes, keepBox, boxData, seriesName).execute()
            added
        }
    }

    /**
     * Delete the legacy placeholder works and return their titles.
     */
    public suspend fun removeLegacyPlaceholders(): List<String> = writeTransaction {
        // Titles are read before the deletes in the same transaction, so the result lists exactly
        // the works removed.
        val placeholders = dao.legacyPlaceholders()
        placeholders.forEach { dao.deleteWork(it.id) }
        placeholders.map { it.title }
    }

    /**
     * Sweep orphan series, repeating until a pass removes nothing. Returns how
     * many series were removed in all.
     */
    public suspend fun removeOrphanSeries(): Int = writeTransaction {
        var total = 0
        while (true) {
            // Passes repeat until one deletes nothing, and a count of zero or less stops the loop.
            // total sums every pass.
            val removed = dao.deleteOrphanSeries()
            total += removed
            if (removed <= 0) break
        }
        total
    }

    /**
     * Drop [workId] out of [seriesId]. The series goes if it is left empty, and a
     * work that is then in no series at all is marked as dismissed.
     */
    public suspend fun removeFromSeries(workId: String, seriesId: String) {
        writeTransaction {
            dao.removeFromSeries(workId, seriesId)
            dao.deleteSeriesIfEmpty(seriesId)
            // This runs after the removal, so the work is marked dismissed only when no series is
            // left.
            if (dao.seriesOfWork(workId).isEmpty()) dao.setSeriesDismissed(workId, dismissed = true)
        }
    }

    /** Record how many books belong to a series, or clear the record with null. */
    public suspend fun setSeriesTotal(seriesId: String, total: Int?) {
        require(total == null || total > 0) { "A total is at least 1" }
        writeTransaction {
            // Reading and upserting in one transaction keeps the copied row current.
            val series = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
            dao.upsert(listOf(series.copy(totalVolumes = total)))
        }
    }

    /**
     * Merge [mergedId] into [survivorId] and return the survivor's id.
     * If [mergedId] is already gone and resolves to [survivorId], the call
     * returns at once, so a retry is safe.
     */
    public suspend fun mergeWorks(
        survivorId: String,
        mergedId: String,
        confirmTitle: String,
    ): String {
        require(survivorId != mergedId) { "A book can't be merged into itself" }
        // This check runs outside the transaction, so a retried merge returns the survivor without
        // writing. It short-circuits only when the merged work is gone and resolves to this
        // survivor; every other case goes on to merge.
        if (dao.work(mergedId) == null && survivorOf(db, mergedId) == survivorId) {
            // Already merged into this survivor.
            return survivorId
        }
        // The merge runs in an immediate transaction on the writer connection.
        return db.useWriterConnection { it.immediateTransaction { merge(survivorId, mergedId, confirmTitle) } }
    }

    /** The merge itself, inside the transaction [mergeWorks] opened. */
    private suspend fun TransactionScope<String>.merge(survivorId: String, mergedId: String, confirmTitle: String): String {
        requireNotNull(dao.work(survivorId)) { "No book $survivorId" }
        val merged = requireNotNull(dao.work(mergedId)) { "No book $mergedId" }
        // Nothing merges unless the typed title matches the removed book's title, ignoring case and
        // surrounding spaces.
        require(confirmTitle.trim().equals(merged.title.trim(), ignoreCase = true)) {
            "Type the title of the book that goes to confirm: ${merged.title}"
        }
        // The removed id goes first and the surviving id second.
        mergeWork(this, mergedId, survivorId)
        flushChanges()
        return survivorId
    }

    suspend fun moveCopy(copyId: String, toWorkId: String) {
        writeTransaction {
            val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
            val work = requireNotNull(dao.work(copy.workId))
            requireNotNull(dao.work(toWorkId)) { "No book $toWorkId" }
            // Both works must still exist, but moving a copy to its current work writes nothing.
            if (copy.workId != toWorkId) {
                // Edition details the copy doesn't have itself are taken over from its old work.
                dao.update(
                    copy.copy(
                        workId = toWorkId,
                        isbn13 = copy.isbn13 ?: work.isbn13,
                        isbn10 = copy.isbn10 ?: work.isbn10,
                        publisher = copy.publisher ?: work.publisher,
                        coverUrl = copy.coverUrl ?: work.coverUrl,
                        coverHash = copy.coverHash ?: work.coverHash,
                    )
                )
            }
        }
    }

    suspend fun mergeSeries(from: String, into: String) {
        // This is checked before the transaction, because merging a series into itself would
        // delete it.
        require(from != into) { "Can't merge a series into itself" }
        writeTransaction {
            val source = requireNotNull(dao.series(from)) { "No series $from" }
            val target = requireNotNull(dao.series(into)) { "No series $into" }
            // Entries and child series are moved to the target before the source row is deleted.
            dao.copySeriesEntries(from, into)
            dao.reparentSeries(from, into)
            dao.deleteSeries(from)
            // The merged series must not end up as its own parent or below the removed one.
            val parent = target.parentSeriesId.takeUnless { it == from } ?: source.parentSeriesId
            dao.upsert(
                listOf(
                    target.copy(
                        hardcoverSeriesId = target.hardcoverSeriesId ?: source.hardcoverSeriesId,
                        parentSeriesId = parent?.takeUnless { it == into },
                        totalVolumes = target.totalVolumes ?: source.totalVolumes,
                    )
                )
            )
        }
    }

    suspend fun renameSeries(seriesId: String, name: String) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "A series needs a name" }
        writeTransaction {
            val series = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
            val key = seriesKey(trimmed)
            // Names count as equal by normalized key, and the series itself is excluded, so
            // changing only its own name's spelling is allowed.
            require(dao.allSeries().none { it.id != seriesId && it.normalizedKey == key }) {
                "Another series is called $trimmed"
            }
            if (series.name != trimmed) {
                dao.upsert(listOf(series.copy(name = trimmed, normalizedKey = key)))
            }
        }
    }

    suspend fun setSeriesPositions(seriesId: String, positions: Map<String, Double>) {
        // All positions are written in one transaction, and an empty map writes nothing.
        writeTransaction {
            SetSeriesPositionsBlock(positions, this, seriesId).update()
        }
    }

    fun workTags(workId: String): Flow<List<WorkTag>> = dao.workTags(workId)

    fun collectionIdsOf(workId: String): Flow<List<String>> = dao.collectionIdsOf(workId)

    suspend fun genresOf(workId: String): List<WorkGenre> = dao.genresOf(workId)

    suspend fun work(workId: String): Work? = dao.work(workId)

    suspend fun worksWithoutLabels(): List<Work> = dao.worksWithoutLabels()

    suspend fun worksWithoutDescription(): List<Work> = dao.worksWithoutDescription()

    suspend fun saveDescription(workId: String, description: String?) {
        writeTransaction { dao.setDescription(workId, plainDescription(description), nowMillis()) }
    }


    /** Fills in the original title and the authors found on Hardcover where the book has none yet. */
    suspend fun saveFromHardcover(workId: String, originalTitle: String, authors: List<String>) = writeTransaction {
        // An unknown workId is silently ignored here, whereas editWork throws.
        val work = dao.work(workId) ?: return@writeTransaction
        // A blank title becomes null, so an empty string is never stored as the original title.
        val saved = originalTitle.trim().takeIf { it.isNotEmpty() }

        dao.update(
            work.copy(
                // Keep the existing author list if there is one.
                authors = work.authors.ifEmpty { authors.map { it.trim() }.filter { it.isNotEmpty() } },
                // Never overwrite an original title already on record.
                originalTitle = work.originalTitle ?: saved,
            ),
        )
    }

    /** Books with no recorded original title. */
    suspend fun worksWithoutOriginalTitle(): List<Work> = dao.worksWithoutOriginalTitle()

    /** Books with no edition on record. */
    suspend fun worksWithoutEdition(): List<Work> = dao.worksWithoutEdition()

    /** Records the page count and format of the edition behind a book. */
    suspend fun saveEdition(workId: String, edition: Edition) = writeTransaction {
        dao.setEdition(
            workId = workId,
            pages = edition.pages,
            format = edition.format,
            at = nowMillis(),
        )
    }

    /** Everything that must land together when an edit to a book is saved: the book itself,
     * its series, and its cover. If the ISBN is already somebody else's, or anything fails,
     * none of it is kept and the original book stays exactly as it was.
     */
    suspend fun editWork(
        edited: Work,
        primarySeriesId: String?,
        seriesName: String,
        position: Double?,
    ): String? = writeTransaction {
        // Both throws come before any write, so the stored book is left untouched.
        val work = dao.work(edited.id) ?: throw IllegalArgumentException("No work ${edited.id}")
        // The lookup only runs when the ISBN actually changes, so an unchanged ISBN is never
        // rejected. A null ISBN always passes.
        if (edited.isbn13 != work.isbn13 && !isbnFree(edited.isbn13, work.id)) {
            throw IllegalArgumentException("That ISBN belongs to another book.")
        }

        val complete = edited.title.isNotBlank() && edited.authors.any { it.isNotBlank() }
        // This compares against the placeholder built from the stored ISBN, not the edited one.
        // needsDetails can only be cleared here and never set back to true.
        val untouched = edited.title.trim() == placeholderTitle(work.isbn13.orEmpty())

        dao.update(
            work.copy(
                title = edited.title.trim(),
                authors = edited.authors.map { it.trim() }.filter { it.isNotEmpty() },
                isbn10 = edited.isbn10,
                isbn13 = edited.isbn13,
                year = edited.year,
                publisher = edited.publisher?.trim()?.takeIf { it.isNotEmpty() },
                language = edited.language?.trim()?.takeIf { it.isNotEmpty() },
                pageCount = edited.pageCount,
                format = edited.format,
                originalTitle = edited.originalTitle?.trim()?.takeIf { it.isNotEmpty() },
                // Still needs details while the title or authors are missing, or the title is
                // still the placeholder made from the ISBN.
                needsDetails = work.needsDetails && !(complete && !untouched),
            ),
        )

        // Keep the current series when the typed name still matches it; otherwise leave it,
        // dropping it when empty, and link the typed name instead.
        val current = primarySeriesId?.let { dao.series(it) }
        if (current != null && seriesKey(current.name) == seriesKey(seriesName.trim())) {
            dao.upsert(WorkSeries(workId = work.id, seriesId = current.id, position = position))
        } else {
            current?.let {
                dao.removeFromSeries(work.id, it.id)
                // This must follow removeFromSeries, because the series can only become empty once
                // this book's link is gone.
                dao.deleteSeriesIfEmpty(it.id)
            }
            val name = seriesName.trim()
            if (name.isNotEmpty()) linkSeries(work, listOf(SeriesHint(name, position)))
        }

        // Returns null when the cover hash is unchanged. Otherwise it returns whatever
        // setCoverInTransaction gives back.
        if (edited.coverHash == work.coverHash) null else setCoverInTransaction(work, edited.coverHash)
    }

    /** True when the ISBN is free, or already belongs to the given work. */
    suspend fun isbnFree(isbn13: String?, workId: String): Boolean {
        isbn13 ?: return true

        // Another row with this ISBN only blocks the change if it is a different work.
        return dao.workByIsbn13(isbn13).let { it == null || it.id == workId }
    }
    suspend fun seriesSuggestions(query: String): List<String> =
        suggestSeriesNames(query, dao.allSeries(), dao.seriesAuthors().groupingBy { it.seriesId }.eachCount())

    suspend fun publisherSuggestions(query: String): List<String> {
        val clean = query.trim()
        if (clean.isEmpty()) return emptyList()
        // An exact case-insensitive match is dropped because it only repeats the query. At most 8
        // names are returned, in the order publisherCounts() gives.
        return dao.publisherCounts().map { it.name }
            .filter { it.contains(clean, ignoreCase = true) && !it.equals(clean, ignoreCase = true) }
            .take(8)
    }

    suspend fun authorSuggestions(query: String): List<String> =
        suggestAuthorNames(query, libraryWorks().map { it.authors })

    suspend fun canonicalAuthors(typed: List<String>): List<String> {
        val spellings = libraryWorks().flatMap { it.authors }
        // For each match key, the spelling used most often wins.
        val canonical = spellings.groupBy { authorMatchKey(it) }
            .mapValues { (_, group) -> group.groupingBy { it }.eachCount().entries.maxBy { it.value }.key }
        // Names with no known spelling are kept as typed. distinct() runs after mapping, so two
        // typed spellings with the same match key become one entry.
        return typed.map { canonical[authorMatchKey(it)] ?: it }.distinct()
    }

    fun notes(workId: String, memberId: String): Flow<List<NoteEntry>> =
        dao.notes(workId, memberId)

    suspend fun addNote(
        workId: String,
        memberId: String,
        text: String,
        visibility: NoteVisibility,
    ) {
        val clean = text.trim()
        // Blank text stores nothing, and the note is saved trimmed.
        if (clean.isEmpty()) return
        writeTransaction {
            dao.insert(
                NoteEntry(
                    workId = workId,
                    memberId = memberId,
                    text = clean,
                    visibility = visibility,
                    createdAt = nowMillis(),
                ),
            )
        }
    }

    /** Edits one note; returns the number of affected rows. Empty text deletes the note. */
    suspend fun editNote(
        noteId: String,
        memberId: String,
        text: String,
        visibility: NoteVisibility,
    ): Int =
        writeTransaction {
            val body = text.trim()
            // Whitespace-only text also deletes the note; otherwise the trimmed text is stored.
            if (body.isEmpty()) return@writeTransaction dao.deleteNote(noteId, memberId)
            dao.updateNote(
                id = noteId,
                memberId = memberId,
                text = body,
                visibility = visibility,
                at = nowMillis(),
            )
        }

    /** Deletes one note; returns the number of affected rows. */
    suspend fun deleteNote(noteId: String, memberId: String): Int =
        writeTransaction { dao.deleteNote(noteId, memberId) }

    private suspend fun insertNote(workId: String, text: String, fallbackAuthor: String) {
        if (text.isBlank()) return
        dao.insert(
            NoteEntry(
                workId = workId,
                memberId = dao.localMemberIdNow() ?: fallbackAuthor,
                text = text.trim(),
                createdAt = nowMillis(),
            ),
        )
    }

    /** Works whose metadata has not yet been resolved to a genre. */
    suspend fun worksWithoutGenres(): List<Work> = dao.worksWithoutGenres()

    /** What the metadata sources said about a work. */
    suspend fun storedLabels(workId: String): List<SourceLabel> =
        dao.labelsOf(workId).map { SourceLabel(it.source, it.label, it.weight) }

    /**
     * Store the labels of a work, if the work exists. We wrap all of this in one write transaction.
     */
    suspend fun saveLabels(workId: String, labels: List<SourceLabel>) {
        writeTransaction {
            // An unknown work is skipped quietly, with no error and no labels stored.
            if (dao.work(workId) == null) return@writeTransaction

            storeLabels(workId, labels)
        }
    }

    /** Set the genres of these works by hand, at most three distinct ones. We wrap it in one write
     *  transaction. */
    suspend fun setGenres(workIds: Set<String>, genres: List<Genre>) {
        // The limit counts distinct genres, so a list with repeats still passes.
        require(genres.distinct().size <= MAX_GENRES) { "At most 3 genres" }
        writeTransaction {
            SetGenresBlock(workIds, this, genres).update()
        }
    }

    /** Drop the hand-picked genres and fall back to the automatic ones. */
    suspend fun useAutomaticGenres(workId: String) {
        writeTransaction {
            dao.setGenresByUser(workId, byUser = false)
            applyAutomatic(workId)
        }
    }

    /** The tag carrying this name: reuse the row if it exists, else create it. One name is one tag
     *  everywhere. */
    private suspend fun tagFor(name: String): Tag {
        val label = tagName(name) ?: throw IllegalArgumentException("A tag needs a name")
        // Lookup goes by key rather than by name, so any two names with the same key share one
        // row.
        dao.tagByKey(tagKey(label))?.let { return it }

        val tag = Tag(name = label, key = tagKey(label))
        dao.insert(tag)
        return tag
    }

    /** Set a book's tags to exactly these names: create tags that don't exist yet, link the new
     *  ones and unlink the rest.
     *
     * Names are normalised via [tagName], deduped by [tagKey], ordered as first occurrence; missing
     * ones are linked with [LabelSource.USER], and the work is marked as tagged by the user. Tags
     * that no work references anymore are then cleared via [LibraryDao.deleteUnusedTags]. Nothing
     * is written when the work already has exactly the wanted tags.
     */
    suspend fun setTags(workId: String, names: List<String>) {
        writeTransaction {
            val wanted = names
                .mapNotNull { tagName(it) }
                .distinctBy { tagKey(it) }
                .map { tagFor(it) }

            val wantedIds = wanted.map { it.id }.toSet()
            val current = dao.workTagsOf(workId)
            // Compared as sets, so a reordering alone writes nothing; an empty wanted list with no
            // current tags also returns here.
            if (current.map { it.tagId }.toSet() == wantedIds) return@writeTransaction

            // Remove anything that isn't in the wanted set.
            current.filter { it.tagId !in wantedIds }.forEach { dao.deleteWorkTag(workId, it.tagId) }

            val alreadyLinked = current.map { it.tagId }.toSet()
            // Uses the snapshot taken before removal; removed ids are never wanted, so only new
            // links are inserted.
            val toInsert = wanted.filter { it.id !in alreadyLinked }.map { WorkTag(workId, it.id, LabelSource.USER) }
            dao.insertWorkTags(toInsert)
            // Set even when every tag was removed.
            dao.setTagsByUser(workId, true)
            // Garbage-collect any tag that no work references anymore.
            dao.deleteUnusedTags()
        }
    }

    /** Add these tags to every work chosen, on top of whatever each already has, without replacing.
     *  Tags are created on demand. */
    suspend fun addTags(workIds: Set<String>, names: List<String>) {
        writeTransaction {
            // Names that tagName rejects are dropped, and duplicates by tagKey collapse to one tag.
            val tags = names.mapNotNull(::tagName)
                .distinctBy(::tagKey)
                .map { tagFor(it) }
            // Every work gets every tag.
            dao.insertWorkTags(
                workIds.flatMap { workId ->
                    tags.map { tag ->
                        WorkTag(workId, tag.id, LabelSource.USER)
                    }
                }
            )
        }
    }

    // MARK: - Collections

    /** Turn this name into a collection, with an optional publisher: trimmed, stored, at the end. */
    suspend fun createCollection(name: String, publisher: String? = null): BookCollection =
        writeTransaction {
            val all = dao.collectionsNow()
            // This check runs on the untrimmed name and trims it itself.
            requireFreeCollectionName(name, all)

            val name = name.trim()
            // Next position is one past the highest, not the count: positions 0, 1 and 4 give 5.
            // With no collections it is 0.
            val next = (all.maxOfOrNull { it.position }?.plus(1)) ?: 0
            val tag = tagName(publisher.orEmpty())
            val collection = BookCollection(name = name, position = next, publisher = tag)
            dao.insert(collection)
            collection
        }

    suspend fun renameCollection(id: String, name: String) {
        writeTransaction {
            val all = dao.collectionsNow()
            requireFreeCollectionName(name, all, exceptId = id)

            dao.renameCollection(id, name.trim())
        }
    }

    /** Set or clear a collection's publisher. */
    suspend fun setCollectionPublisher(id: String, publisher: String?) {
        writeTransaction {
            dao.setCollectionPublisher(id, tagName(publisher.orEmpty()))
        }
    }

    suspend fun deleteCollection(id: String) {
        writeTransaction { dao.deleteCollection(id) }
    }

    /** A collection needs a non-blank name that no other collection has, ignoring case.
     *  [exceptId] sets aside the one being renamed, so it doesn't clash with itself. */
    private fun requireFreeCollectionName(
        name: String,
        all: List<BookCollection>,
        exceptId: String? = null,
    ) {
        require(name.isNotBlank()) { ("A collection needs a name") }
        if (all.isEmpty()) return

        // With exceptId null, no id matches it and every collection counts.
        val clash = all.any { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }

        require(!clash) { "There is already a collection called ${name.trim()}" }
    }

    // --- Collections ---

    /**
     * Appends [workIds] to a collection, skipping duplicates and works already in it.
     */
    suspend fun addToCollection(
        collectionId: String,
        workIds: List<String>,
    ): Unit = writeTransaction {
        val tail = dao.collectionItemsNow(collectionId)
        val present = tail.map { it.workId }.toSet()
        // New items go after the highest position, not the count, so gaps left by removals stay.
        // An empty collection starts at 0.
        var next = (tail.maxOfOrNull { it.position } ?: -1) + 1
        // distinct() stops a repeated id in one call from being inserted twice.
        for (workId in workIds.distinct().filter { it !in present }) {
            dao.insert(CollectionItem(collectionId, workId, next))
            next++
        }
    }

    /**
     * Replaces [workId]'s membership across all collections to exactly [collectionIds].
     * New memberships append at the end; removals keep every other item's relative order.
     */
    suspend fun setCollections(
        workId: String,
        collectionIds: Set<String>,
    ): Unit = writeTransaction {
        for (collection in dao.collectionsNow()) {
            val items = dao.collectionItemsNow(collection.id)
            val isMember = items.any { it.workId == workId }
            when {
                collection.id in collectionIds && !isMember -> {
                    val tail = (items.maxOfOrNull { it.position } ?: -1) + 1
                    dao.insert(CollectionItem(collection.id, workId, tail))
                }
                // Removal leaves a gap in positions; the other items keep their order.
                collection.id !in collectionIds && isMember ->
                    dao.removeFromCollection(collection.id, workId)
            }
        }
    }

    /**
     * Removes one item from a collection.
     */
    suspend fun removeFromCollection(
        collectionId: String,
        workId: String,
    ): Unit = writeTransaction {
        dao.removeFromCollection(collectionId, workId)
    }

    /**
     * Moves an item by [delta] slots within a collection (clamped to its bounds) and
     * rewrites every position densely.
     */
    suspend fun moveInCollection(
        collectionId: String,
        workId: String,
        delta: Int,
    ): Unit = writeTransaction {
        val order = dao.collectionItemsNow(collectionId).map { it.workId }.toMutableList()
        val index = order.indexOf(workId)
        // An unknown work leaves the collection unchanged.
        if (index < 0) return@writeTransaction
        // Both arguments are evaluated left to right, so the clamp uses the full list's lastIndex
        // before removeAt shrinks it. With 3 items, moving index 0 by +5 clamps to 2, which
        // appends after removal.
        order.add((index + delta).coerceIn(0, order.lastIndex), order.removeAt(index))
        order.forEachIndexed { position, id -> dao.setCollectionPosition(collectionId, id, position) }
    }

    /** Runs [block] in one immediate write transaction and records its changes for sync. */
    private suspend fun <T> writeTransaction(block: suspend () -> T): T =
        db.useWriterConnection { writeTransaction(it, block) }

    /**
     * Record a reading status for a member's work, unless it already says that. Entering READING or
     * READ logs the matching activity (with no detail); returns null when nothing was logged.
     */
    suspend fun setStatus(memberId: String, workId: String, status: ReadingStatus): Unit? = writeTransaction {
        // Read inside the write transaction so the change check and the upsert see the same
        // readings.
        val readings = dao.readingsNow(memberId, workId)
        val event = statusChange(readings, memberId, workId, status, nowMillis())
            ?: return@writeTransaction null
        dao.upsert(event)
        // Compared against the readings fetched before the upsert, so an activity is logged only
        // when the current reading's status changes to READING or READ.
        val kind = if (currentReading(readings)?.status != event.status) {
            when {
                event.status == ReadingStatus.READING -> ActivityKind.STARTED
                event.status == ReadingStatus.READ -> ActivityKind.FINISHED
                else -> null
            }
        } else {
            null
        }
        kind ?: return@writeTransaction null
        log(kind, workId, memberId = memberId)
    }

    /** Drop the member's current reading of a work, unless it is a finished (READ or DNF) one. */
    suspend fun clearStatus(memberId: String, workId: String) {
        writeTransaction {
            val current = currentReading(dao.readingsNow(memberId, workId)) ?: return@writeTransaction
            // Finished readings (READ or DNF) are kept, so this never erases a completed read.
            if (current.status != ReadingStatus.READ && current.status != ReadingStatus.DNF) {
                dao.deleteReadingEvent(current.id)
            }
        }
    }

    suspend fun saveRead(event: ReadingEvent) {
        writeTransaction {
            SaveReadBlock(event, this).save()
        }
    }

    suspend fun deleteRead(id: String) {
        writeTransaction {
            dao.deleteReadingEvent(id)
        }
    }

    /** Set or clear the rating of a read, in quarter stars. */
    suspend fun rateRead(id: String, ratingQuarters: Int?) {
        // Null clears the rating and skips the range check.
        if (ratingQuarters != null) {
            require(ratingQuarters in Rating.range) { "ratingQuarters must be in ${Rating.range}" }
        }
        writeTransaction {
            val event = requireNotNull(dao.readingEvent(id)) { "No read $id" }
            // An unchanged rating causes no write.
            if (event.ratingQuarters != ratingQuarters) {
                dao.upsert(event.copy(ratingQuarters = ratingQuarters))
            }
        }
    }

    /** Works with at least one copy in the library that don't still need their details filled in. */
    suspend fun libraryWorks(): List<Work> {
        // Set for constant-time membership checks in the filter below.
        val workIds = dao.copiesNow().mapTo(HashSet()) { it.workId }
        return dao.allWorks().filter { it.id in workIds && !it.needsDetails }
    }

    suspend fun applyHardcoverBook(memberId: String, workId: String, book: HardcoverUserBook): Boolean =
        writeTransaction {
            val plan = hardcoverReadingPlan(memberId, workId, book, dao.readingsNow(memberId, workId))
            for (s in plan.deletes) dao.deleteReadingEvent(s)
            for (event in plan.upserts) dao.upsert(event)
            // Reports whether the plan was non-empty, not whether rows changed.
            !plan.isEmpty
        }

    suspend fun backfillHardcoverStarts(memberId: String, workId: String, book: HardcoverUserBook): Boolean =
        writeTransaction {
            val starts = hardcoverStartBackfill(memberId, workId, book, dao.readingsNow(memberId, workId))
            // Nothing to backfill writes nothing and reports false.
            if (starts.isEmpty()) return@writeTransaction false
            starts.forEach { dao.upsert(it) }
            true
        }

    /** Replace the owners of a copy. */
    suspend fun setOwners(copyId: String, ownerIds: Set<String>) {
        // Checked before the transaction so an empty set never clears the owners.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        writeTransaction {
            // Delete and insert run in one transaction, so readers never see the copy with no
            // owners or with the old and new owners mixed.
            dao.deleteOwners(copyId)
            dao.insert(ownerIds.map { CopyOwner(copyId, it) })
        }
    }

    suspend fun createShelf(name: String): Shelf = writeTransaction {
        val existing = dao.shelvesNow()
        requireFreeShelfName(name, existing, null)
        // A new shelf goes after the last one.
        val shelf = Shelf(
            name = name.trim(),
            position = (existing.maxOfOrNull { it.position } ?: -1) + 1,
        )
        dao.insert(shelf)
        shelf
    }

    suspend fun renameShelf(id: String, name: String) {
        writeTransaction {
            requireFreeShelfName(name, dao.shelvesNow(), id)
            dao.renameShelf(id, name.trim())
        }
    }

    suspend fun deleteShelf(id: String) {
        writeTransaction {
            dao.deleteShelf(id)
        }
    }

    suspend fun reorderShelves(orderedIds: List<String>) {
        writeTransaction {
            // Each shelf gets its index in the list as its position, so the first id becomes 0.
            ReorderShelvesBlock(orderedIds, this)()
        }
    }

    /** Shelf names are unique, ignoring case and surrounding space; [exceptId] is the shelf being renamed. */
    private fun requireFreeShelfName(name: String, shelves: List<Shelf>, exceptId: String?) {
        require(name.isNotBlank()) { "A shelf needs a name" }
        // Skipping exceptId lets a shelf be renamed to its own name in another case.
        require(shelves.none { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }) {
            "There is already a shelf called ${name.trim()}"
        }
    }

    suspend fun moveToShelf(copyIds: Set<String>, shelfId: String?) {
        // An empty set opens no transaction.
        if (copyIds.isEmpty()) return
        writeTransaction {
            MoveToShelfBlock(copyIds, this, shelfId)()
        }
    }

    private fun requireShelfOrder() {
        check(shelfOrderEnabled()) { "The server does not support shelf order yet" }
    }

    /** Puts a physical copy on a shelf at [index] among the copies already there. */
    suspend fun placeOnShelf(copyId: String, shelfId: String, index: Int) {
        requireShelfOrder()
        val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
        require(!copy.format.isDigital) { "An ebook or audiobook doesn't stand on a shelf" }
        require(dao.shelvesNow().any { it.id == shelfId }) { "No shelf $shelfId" }
        val others = bookcaseOrder(
            dao.shelf().first().filter { it.copy.shelfId == shelfId && it.copy.id != copyId }
        )
        // An index below zero puts the copy first and one past the end puts it last; nothing is
        // rejected for range.
        val at = index.coerceIn(0, others.size)
        writeTransaction {
            PlaceOnShelfBlock(copy, shelfId, this, copyId, others, at)()
        }
    }

    /** Fixes the shelf's current bookcase order as its order by hand. */
    suspend fun makeShelfManual(shelfId: String) {
        requireShelfOrder()
        val order = bookcaseOrder(dao.shelf().first().filter { it.copy.shelfId == shelfId })
        if (order.isEmpty()) return
        writeTransaction {
            numberShelf(order.map { it.copy })
        }
    }
    /** Clears the positions of every copy on [shelfId]. */
    suspend fun resetShelfOrder(shelfId: String) {
        // This check runs before the transaction opens, so a failure writes nothing.
        requireShelfOrder()
        writeTransaction { dao.clearShelfPos(shelfId) }
    }

    /** Renumbers [order] in list order ([shelfPos] = 1-based rank). */
    internal suspend fun numberShelf(order: List<Copy>) {
        order.forEachIndexed { index, copy ->
            val rank = (index + 1).toDouble()
            // Ranks already in place are skipped: for three copies at 1.0, 5.0 and 3.0, only the
            // second is written, as 2.0.
            if (copy.shelfPos != rank) dao.setShelfPos(copy.id, rank)
        }
    }

    /**
     * Rewrite [copyId]'s format and platform (a blank platform is cleared).
     * A copy given a digital format leaves its shelf, and only an owned or
     * removed copy can become digital.
     */
    suspend fun editCopy(copyId: String, format: BookFormat, platform: String?): Unit = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        // Physical formats pass whatever the status; only a digital one needs an owned or removed
        // copy.
        require(!format.isDigital || copy.status == CopyStatus.OWNED || copy.status == CopyStatus.REMOVED) {
            "A ${copy.status} copy can't become an ${format.name.lowercase()}"
        }
        // Whitespace-only input becomes null, and " x " is stored as "x".
        val cleanPlatform = platform?.trim()?.ifEmpty { null }
        dao.update(
            copy.copy(
                shelfId = copy.shelfId.takeIf { !format.isDigital },
                format = format,
                platform = cleanPlatform,
            )
        )
    }

    /**
     * Sets [copyId]'s ISBN. An ISBN equal to its work's is stored as none, and
     * one that belongs to another work is refused.
     */
    suspend fun setCopyIsbn(copyId: String, isbn: Isbn?): Unit = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        val work = dao.work(copy.workId) ?: throw IllegalArgumentException("No work ${copy.workId}")
        // An ISBN equal to the work's becomes null, so both ISBN fields are cleared and no
        // conflict lookup runs.
        val target = isbn?.takeIf { it.isbn13 != work.isbn13 }
        if (target != null) {
            val conflict = dao.workByIsbn13(target.isbn13)
            if (conflict != null && conflict.id != work.id) {
                throw IllegalArgumentException("ISBN ${target.isbn13} belongs to \"${conflict.title}\"")
            }
        }
        dao.update(
            copy.copy(
                isbn13 = target?.isbn13,
                isbn10 = target?.isbn10,
            )
        )
    }

    /**
     * Points [copyId] at the cover [url] (content [hash]) and returns the hash
     * of the cover it replaced when no copy uses that cover any more, else null.
     */
    suspend fun setCopyCover(copyId: String, url: String?, hash: String): String? = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        // The update runs before the use count, so this copy no longer counts toward its old
        // cover's uses.
        dao.update(copy.copy(coverUrl = url, coverHash = hash))
        // A cover without a hash, or the one just set, leaves nothing to free.
        copy.coverHash?.takeIf { it != hash && dao.coverUses(it) == 0 }
    }

    /** Every publisher in the library with its count. */
    suspend fun knownPublishers(): List<PublisherCount> = dao.publisherCounts()


    /** Free-text publisher/label of one physical copy; blank clears it. */
    suspend fun setCopyPublisher(copyId: String, publisher: String?) = writeTransaction {
        val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
        // Whitespace-only input is stored as null, the same as blank.
        dao.update(copy.copy(publisher = publisher?.trim()?.takeIf { it.isNotEmpty() }))
    }

    /**
     * Applies [mode] with [memberIds] to every copy in [copyIds]; copies it
     * leaves unchanged are left untouched.
     * Refuses copies that would end up with no owners.
     */
    suspend fun setOwners(copyIds: Set<String>, mode: OwnerChange, memberIds: Set<String>) {
        if (copyIds.isEmpty()) return
        writeTransaction {
            val current = dao.ownersOf(copyIds.toList())
                .groupBy({ it.copyId }, { it.memberId })
                .mapValues { it.value.toSet() }
            val next = copyIds.associateWith { id -> mode.apply(current[id].orEmpty(), memberIds) }
            // Checked for every copy before any write, so one copy left without owners aborts the
            // whole batch.
            require(next.values.all { it.isNotEmpty() }) { "A copy needs at least one owner" }
            val changed = next.filter { (id, owners) -> owners != current[id].orEmpty() }
            if (changed.isEmpty()) return@writeTransaction
            // Delete-then-insert replaces the whole owner set, but only for copies whose set
            // actually differs.
            dao.deleteOwners(changed.keys.toList())
            dao.insert(changed.flatMap { (copyId, ids) -> ids.map { CopyOwner(copyId, it) } })
        }
    }

    suspend fun setRating(memberId: String, workId: String, ratingQuarters: Int?) {
        // A null rating skips the range check and clears the rating.
        ratingQuarters?.let { require(it in Rating.range) { "ratingQuarters must be in ${Rating.range}" } }
        val current = currentReading(dao.readingsNow(memberId, workId))
        val base = current
            ?: ReadingEvent(
                memberId = memberId,
                workId = workId,
                status = ReadingStatus.READ,
                startedAt = nowMillis(),
            )
        writeTransaction {
            dao.upsert(base.copy(ratingQuarters = ratingQuarters))
            // A rating with no current reading creates a READ event, which is then logged as
            // finished.
            if (current == null) {
                log(ActivityKind.FINISHED, workId, memberId = memberId)
            }
        }
    }
}

/**
 * Folds the work [loserId] into [winnerId]: copies, readings, notes, activity and the work's
 * series, labels, genres, tags, collections and wish move over (where the winner already has
 * the same link, its own stays), the merge is recorded, and the loser's row goes.
 */
private suspend fun mergeWork(connection: PooledConnection, loserId: String, winnerId: String) {
    for (table in listOf("Copy", "ReadingEvent", "NoteEntry", "Activity")) {
        connection.exec("UPDATE $table SET workId = ? WHERE workId = ?", winnerId, loserId)
    }
    // Rows the winner already has stay with the loser and go with its row (ON DELETE CASCADE).
    for (table in listOf("WorkSeries", "WishItem", "WorkLabel", "WorkGenre", "WorkTag", "CollectionItem")) {
        connection.exec("UPDATE OR IGNORE $table SET workId = ? WHERE workId = ?", winnerId, loserId)
    }
    connection.exec("INSERT OR IGNORE INTO WorkMerge (loserId, winnerId) VALUES (?, ?)", loserId, winnerId)
    connection.exec("DELETE FROM Work WHERE id = ?", loserId)
}

/**
 * Folds the member [loserId] into [keepId]: the loser's copies, readings, wishes, notes,
 * activity, device claims and import choices become the kept member's (a reading the kept member
 * already logged with the same dates is dropped), the merge is recorded, and the loser's row
 * goes. Returns the surviving id.
 */
private suspend fun mergeMember(connection: PooledConnection, loserId: String, keepId: String): String {
    connection.exec(
        "DELETE FROM ReadingEvent WHERE memberId = ? AND EXISTS (SELECT 1 FROM ReadingEvent r " +
            "WHERE r.memberId = ? AND r.workId = ReadingEvent.workId " +
            "AND r.startedAt IS ReadingEvent.startedAt AND r.endedAt IS ReadingEvent.endedAt)",
        loserId,
        keepId,
    )
    for (table in listOf("ReadingEvent", "NoteEntry", "Activity", "DeviceClaim", "ImportTag")) {
        connection.exec("UPDATE $table SET memberId = ? WHERE memberId = ?", keepId, loserId)
    }
    // A copy or wish both members already share keeps the kept member's row only.
    for (table in listOf("CopyOwner", "WishItemMember")) {
        connection.exec("UPDATE OR IGNORE $table SET memberId = ? WHERE memberId = ?", keepId, loserId)
        connection.exec("DELETE FROM $table WHERE memberId = ?", loserId)
    }
    connection.exec("UPDATE ImportRun SET readFlagMemberId = ? WHERE readFlagMemberId = ?", keepId, loserId)
    connection.exec("UPDATE SyncState SET v = ? WHERE k = 'member' AND v = ?", keepId, loserId)
    connection.exec("INSERT OR IGNORE INTO MemberMerge (loserId, winnerId) VALUES (?, ?)", loserId, keepId)
    connection.exec("DELETE FROM Member WHERE id = ?", loserId)
    return keepId
}

/** The work [workId] ended up as after merges, following WorkMerge from loser to winner; the id
 *  itself when it was never merged. */
private suspend fun survivorOf(db: SpineboundDatabase, workId: String): String =
    db.useReaderConnection { connection ->
        var id = workId
        val seen = mutableSetOf(id)
        while (true) {
            val next = connection.usePrepared("SELECT winnerId FROM WorkMerge WHERE loserId = ?") { statement ->
                statement.bindText(1, id)
                if (statement.step()) statement.getText(0) else null
            }
            // A merge loop (which should not exist) stops at the first id seen twice.
            if (next == null || !seen.add(next)) break
            id = next
        }
        id
    }

internal const val NOTE_BREAK = "\n\n"

/**
 * Buckets every copy by the set of ids of the people who own it, sorted from the
 * biggest combination down.
 */
fun ownershipCombinations(items: List<ShelfItem>): List<OwnershipCount> =
    items.groupingBy { item -> item.owners.map { it.id }.toSet() }
        .eachCount()
        .map { (owners, copies) -> OwnershipCount(owners, copies) }
        .sortedByDescending { it.copies }

/** Copies owned by each person; a shared copy counts once for each of its owners. */
fun ownershipPerPerson(items: List<ShelfItem>): Map<String, Int> =
    items.flatMap { item -> item.owners.map { it.id } }
        .groupingBy { it }
        .eachCount()

/** Which bucket a copy lands in when counting what is at home. */
val BookFormat.homeMedium: Medium
    get() = when (this) {
        BookFormat.EBOOK -> Medium.EBOOK
        BookFormat.AUDIOBOOK -> Medium.AUDIOBOOK
        else -> Medium.PHYSICAL
    }

/**
 * Counts how much lives at home: the copies whose medium is in [counted].
 *
 * With [titleOnce], each work counts as often as the medium it has the most copies in.
 * The per-medium breakdown always covers every item, whatever [counted] holds.
 */
fun homeCount(
    items: List<ShelfItem>,
    counted: Set<Medium>,
    titleOnce: Boolean,
): HomeCount {
    // Filtering first keeps uncounted media out of the per-work maximum below.
    val atHome = items.filter { it.copy.format.homeMedium in counted }
    val total = if (titleOnce) {
        // A work counts as often as its most-held counted medium: 2 physical and 1 ebook copies
        // count 2. Works with no counted copy add nothing.
        atHome.groupBy { it.work.id }.values.sumOf { copies ->
            copies.groupingBy { it.copy.format.homeMedium }.eachCount().values.max()
        }
    } else {
        atHome.size
    }
    // copies counts from items, not atHome, so media outside counted still show their totals.
    return HomeCount(
        total = total,
        copies = Medium.entries.associateWith { medium -> items.count { it.copy.format.homeMedium == medium } },
    )
}
