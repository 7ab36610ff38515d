package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Library(
    private val store: LocalStore,
    private val source: ActivitySource,
    private val actorId: String?,
) {
    private val dao = store.dao()

    val members: Flow<List<Member>> = dao.members()
    val localMember: Flow<Member?> = dao.localMember()

    val shelf: Flow<List<ShelfItem>> = dao.shelf()
    val series: Flow<List<Series>> = dao.series()

    val allCopies: Flow<List<ShelfItem>> = dao.allShelf()

    val recentPeople: Flow<List<String>> = dao.recentPeople()

    val browse: Flow<List<BrowseItem>> = dao.browse()

    val readingEvents: Flow<List<ReadingEvent>> = dao.readingEvents()

    /**
     * If two rows share a device id, the later one wins.
     */
    val deviceClaims: Flow<Map<String, String>> =
        dao.deviceClaims().map { rows -> rows.associate { it.deviceId to it.memberId } }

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
        kindsActive = if (kinds == null) 1 else 0,
        kinds = kinds?.toList() ?: emptyList(),
        claudeOnly = if (claudeOnly) 1 else 0,
        titleLike = titleContains?.takeIf { it.isNotBlank() }?.let {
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
    private suspend fun log(kind: ActivityKind, workId: String?, detail: String? = null, by: String? = null) {
        // Actor precedence is the explicit actor, then the configured actor, then the local member
        // only when the source is the app. Any other source with neither stays unattributed.
        val actor = by ?: actorId ?: if (source == ActivitySource.APP) dao.localMemberIdNow() else null
        dao.insert(
            Activity(
                at = nowMillis(),
                kind = kind,
                actorId = actor,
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
        // When the input yields no full-text match expression, the full-text query is skipped and
        // only the ISBN lookup can contribute.
        val match = ftsMatch(input)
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

    suspend fun createMember(name: String, color: String?): Member {
        // Blank names are rejected before anything is written. The stored name is trimmed.
        require(name.isNotBlank()) { "A member needs a name" }
        val member = Member(name = name.trim(), colorHex = color)
        writeTransaction { dao.insert(member) }
        return member
    }

    suspend fun updateMember(member: Member) {
        require(member.name.isNotBlank()) { "A member needs a name" }
        writeTransaction { dao.update(member.copy(name = member.name.trim())) }
    }

    /** True when the member has data worth confirming before a delete. */
    suspend fun memberHasData(id: String): Boolean = dao.memberHasData(id)

    /** Deletes the member inside one write transaction. */
    suspend fun deleteMember(id: String, onServer: Boolean = false) {
        // Reading events and ownership are cleared before the member row, all in one transaction,
        // so a failure leaves nothing half-deleted. The removal is logged only for server-side
        // deletes.
        writeTransaction {
            dao.deleteReadingEventsFor(id)
            dao.detachOwnership(id)
            dao.deleteMember(id)
            if (onServer) log(ActivityKind.REMOVED, workId = null, detail = "a member")
        }
    }
}
