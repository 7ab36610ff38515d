/*
 * Gives the rest of the program its library queries and writes as suspend calls and Flows over
 * SQLite, through Room's connection helpers. Every statement passes through one helper that
 * spreads a collection argument into one placeholder per element, so queries can write `IN (?)`
 * and take a list. Per-table readers build entities by looking columns up by name. Per-table
 * column lists, kept in the same order as each entity's value list, drive the generic insert,
 * update and upsert. Composite results fetch their main rows first, then load related rows for the
 * whole batch by id on the same connection, and join them in memory.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The implementation of [LibraryDao], in the shape Room generates it: every statement runs on a
 * pooled connection through performSuspending, every Flow runs its query again whenever one of the
 * tables it reads changes, rows are read by column name, and the multi-table results (ShelfItem,
 * WorkView, Wish, ActivityItem) are assembled from their tables on the same connection.
 */
@Suppress("ClassName", "TooManyFunctions", "LargeClass")
internal class LibraryDao_Impl(private val __db: RoomDatabase) : LibraryDao {
    /**
     * This one instance turns list columns, import row payloads, matches and activity kinds to and
     * from the text stored in their columns; every reader and every value list that touches those
     * columns uses it.
     */
    private val converters = Converters()

    /** A table's name, columns and key, and how an entity turns into its column values. */
    private class Table<T>(val name: String, val columns: List<String>, val key: List<String>, val values: (T) -> List<Any?>)

    /**
     * Throws when the query did not select a column by that name, so every query must select each
     * column its reader asks for under that exact name; this is why the joined queries alias their
     * key columns.
     */
    private fun col(s: SQLiteStatement, name: String): Int = getColumnIndexOrThrow(s, name)

    /** Expands each list argument into one placeholder per element, then binds all. */
    private fun <R> SQLiteConnection.run(sql: String, args: List<Any?>, block: (SQLiteStatement) -> R): R {
        // flat collects the values to bind in final placeholder order, with lists already spread
        // out; index moves through args once for each '?' met in sql.
        val flat = ArrayList<Any?>()
        var index = 0
        // Each '?' takes the next argument, so args needs one entry per placeholder, and a
        // shortfall throws IndexOutOfBoundsException. The scan ignores quoting, so the SQL text
        // must not hold a literal '?'. Example: `id IN (?) AND at < ?` with args [["a","b"], 5]
        // becomes `id IN (?,?) AND at < ?`, bound to a, b, 5. An empty collection leaves `IN ()`
        // with nothing bound, which SQLite accepts and which matches no row.
        val expanded = buildString {
            for (ch in sql) {
                if (ch != '?') {
                    append(ch)
                    continue
                }
                val arg = args[index++]
                // Only a Collection is spread. Any other value, null included, binds as one
                // parameter.
                if (arg is Collection<*>) {
                    append(arg.joinToString(",") { "?" })
                    flat.addAll(arg)
                } else {
                    append('?')
                    flat.add(arg)
                }
            }
        }
        // use closes the prepared statement even when block throws. Because block runs while the
        // statement is still open, it must read every value it needs before it returns.
        return prepare(expanded).use { s ->
            s.bindArgs(flat)
            block(s)
        }
    }

    /**
     * Steps to the end and reads one value per row; an empty result gives an empty list.
     */
    private fun <T> all(s: SQLiteStatement, read: (SQLiteStatement) -> T): List<T> = buildList { while (s.step()) add(read(s)) }

    /**
     * Reads only the first row, or gives null when there is none; any later rows are left unread.
     */
    private fun <T> first(s: SQLiteStatement, read: (SQLiteStatement) -> T): T? = if (s.step()) read(s) else null

    /**
     * Runs on a connection the caller already holds, so a composite builder can issue several
     * queries inside one performSuspending or createFlow block.
     */
    private fun <T> rows(c: SQLiteConnection, sql: String, args: List<Any?>, read: (SQLiteStatement) -> T): List<T> =
        c.run(sql, args) { all(it, read) }

    /**
     * Passes isReadOnly true and inTransaction false, so plain reads never open a transaction.
     */
    private suspend fun <R> read(sql: String, args: List<Any?>, block: (SQLiteStatement) -> R): R =
        performSuspending(__db, true, false) { c -> c.run(sql, args, block) }

    /**
     * Uses a writable connection inside a transaction and steps the statement once, which is
     * enough for INSERT, UPDATE and DELETE. The result is the number of rows changed. Guarded
     * writes such as adoptWorkCover and deleteNote return it, so callers can tell whether the row
     * still matched.
     */
    private suspend fun write(sql: String, args: List<Any?>): Int =
        performSuspending(__db, false, true) { c ->
            c.run(sql, args) { it.step() }
            // Asked on the same connection right after the step, so the count refers to this
            // statement.
            getTotalChangedRows(c)
        }

    /**
     * createFlow runs block when the Flow is collected and again each time one of tables is
     * invalidated. A table the query reads but that is missing from tables never triggers a rerun.
     */
    private fun <R> observe(tables: Array<String>, sql: String, args: List<Any?>, block: (SQLiteStatement) -> R): Flow<R> =
        createFlow(__db, false, tables) { c -> c.run(sql, args, block) }

    /** Runs [sql] once per entity, with that entity's [values] bound, in one write. */
    private suspend fun <T> each(sql: String, entities: List<T>, values: (T) -> List<Any?>) {
        // An empty batch returns at once, without taking a write connection.
        if (entities.isEmpty()) return
        // The whole batch shares one transaction, so a constraint failure on any entity rolls back
        // the entities written before it.
        performSuspending(__db, false, true) { c ->
            c.prepare(sql).use { s ->
                for (e in entities) {
                    // reset lets the single prepared statement run again, and clearBindings drops
                    // the previous entity's values, so each entity is bound from scratch.
                    s.reset()
                    s.clearBindings()
                    s.bindArgs(values(e))
                    s.step()
                }
            }
        }
    }

    /**
     * onConflict is pasted in as SQLite's conflict clause. ABORT fails on a duplicate key, IGNORE
     * skips that entity, and REPLACE deletes the clashing row before inserting. Example for
     * Member: INSERT OR ABORT INTO `Member` (`id`, `name`, `color`) VALUES (?, ?, ?).
     */
    private suspend fun <T> insert(table: Table<T>, entities: List<T>, onConflict: String) =
        each(
            "INSERT OR $onConflict INTO `${table.name}` (${table.columns.joinToString { "`$it`" }}) " +
                "VALUES (${table.columns.joinToString { "?" }})",
            entities, table.values,
        )

    /**
     * SET covers every column, the key included, and WHERE matches on the key. The key values are
     * picked out of the entity's own value list by column position and appended. Example for
     * WorkSeries: bound to workId, seriesId, position, workId, seriesId. An entity with no stored
     * row changes nothing and raises no error.
     */
    private suspend fun <T> update(table: Table<T>, entities: List<T>) =
        each(
            "UPDATE OR ABORT `${table.name}` SET ${table.columns.joinToString { "`$it` = ?" }} " +
                "WHERE ${table.key.joinToString(" AND ") { "`$it` = ?" }}",
            entities,
        ) { e -> table.values(e).let { values -> values + table.key.map { values[table.columns.indexOf(it)] } } }

    /** Inserts each entity, or updates its row when the key is already there, as Room's upsert does. */
    private suspend fun <T> upsert(table: Table<T>, entities: List<T>) =
        each(
            "INSERT INTO `${table.name}` (${table.columns.joinToString { "`$it`" }}) " +
                "VALUES (${table.columns.joinToString { "?" }}) ON CONFLICT (${table.key.joinToString { "`$it`" }}) " +
                "DO UPDATE SET ${table.columns.filterNot { it in table.key }.joinToString { "`$it` = excluded.`$it`" }}",
            entities, table.values,
        )

    /**
     * Maps each work id to its series placements with two batched queries: the WorkSeries entries
     * first, then their Series rows by id.
     */
    private fun placesOf(c: SQLiteConnection, workIds: Collection<String>): Map<String, List<SeriesPlace>> {
        // workIds is spread into the IN list; the series ids are deduplicated with toSet before
        // the second query.
        val entries = rows(c, "SELECT * FROM WorkSeries WHERE workId IN (?)", listOf(workIds), ::readWorkSeries)
        val series = rows(c, "SELECT * FROM Series WHERE id IN (?)", listOf(entries.map { it.seriesId }.toSet()), ::readSeries)
            .associateBy { it.id }
        // An entry whose Series row is absent is dropped. A work with no entries gets no key at
        // all, which is why callers use orEmpty.
        return entries.mapNotNull { e -> series[e.seriesId]?.let { SeriesPlace(e, it) } }.groupBy { it.entry.workId }
    }

    /**
     * Deduplicates ids before spreading them into IN, and keys the result by id for lookups.
     */
    private fun worksById(c: SQLiteConnection, ids: Collection<String>): Map<String, Work> =
        rows(c, "SELECT * FROM Work WHERE id IN (?)", listOf(ids.toSet()), ::readWork).associateBy { it.id }

    /**
     * Builds one ShelfItem per copy with a fixed number of queries, each keyed by the whole batch
     * of copy or work ids. The pieces are then joined in memory, keeping the order of copies.
     */
    private fun shelfItems(c: SQLiteConnection, copies: List<Copy>): List<ShelfItem> {
        val copyIds = copies.map { it.id }
        val workIds = copies.map { it.workId }.toSet()
        val works = worksById(c, workIds)
        // copyId is selected under its own alias next to Member.*. That lets readMember still find
        // id, name and color by name while the owning copy travels with it; the pairs are then
        // grouped by copy.
        val owners = rows(c, "SELECT CopyOwner.copyId AS ownedCopyId, Member.* FROM CopyOwner JOIN Member ON Member.id = CopyOwner.memberId WHERE CopyOwner.copyId IN (?)", listOf(copyIds)) {
            it.getText(col(it, "ownedCopyId")) to readMember(it)
        }.groupBy({ it.first }, { it.second })
        val places = placesOf(c, workIds)
        val loans = rows(c, "SELECT * FROM Loan WHERE copyId IN (?)", listOf(copyIds), ::readLoan).groupBy { it.copyId }
        val genres = rows(c, "SELECT * FROM WorkGenre WHERE workId IN (?)", listOf(workIds), ::readWorkGenre).groupBy { it.workId }
        // Uses the same aliasing as owners: the work id travels beside Tag.* and the pairs are
        // grouped per work.
        val tags = rows(c, "SELECT WorkTag.workId AS taggedWorkId, Tag.* FROM WorkTag JOIN Tag ON Tag.id = WorkTag.tagId WHERE WorkTag.workId IN (?)", listOf(workIds)) {
            it.getText(col(it, "taggedWorkId")) to readTag(it)
        }.groupBy({ it.first }, { it.second })
        val collections = rows(c, "SELECT * FROM CollectionItem WHERE workId IN (?)", listOf(workIds), ::readCollectionItem).groupBy { it.workId }
        // A copy whose Work row is not found is left out instead of failing, so the result can be
        // shorter than copies.
        return copies.mapNotNull { copy ->
            val work = works[copy.workId] ?: return@mapNotNull null
            ShelfItem(
                copy = copy,
                work = work,
                owners = owners[copy.id].orEmpty(),
                series = places[work.id].orEmpty(),
                loans = loans[copy.id].orEmpty(),
                genres = genres[work.id].orEmpty(),
                tags = tags[work.id].orEmpty(),
                collections = collections[work.id].orEmpty(),
            )
        }
    }

    /**
     * Loads the works and wanting members for all items in two queries. A wish whose work is
     * missing is dropped; a wish that no member wants gets an empty member list.
     */
    private fun wishes(c: SQLiteConnection, items: List<WishItem>): List<Wish> {
        val works = worksById(c, items.map { it.workId })
        val wanted = rows(c, "SELECT WishItemMember.wishItemId AS wantedItemId, Member.* FROM WishItemMember JOIN Member ON Member.id = WishItemMember.memberId WHERE WishItemMember.wishItemId IN (?)", listOf(items.map { it.id })) {
            it.getText(col(it, "wantedItemId")) to readMember(it)
        }.groupBy({ it.first }, { it.second })
        return items.mapNotNull { item -> works[item.workId]?.let { Wish(item, it, wanted[item.id].orEmpty()) } }
    }

    private fun workViews(c: SQLiteConnection, works: List<Work>): List<WorkView> {
        val ids = works.map { it.id }
        val places = placesOf(c, ids)
        // associateBy keeps one wish per work, so when two WishItem rows share a work, the one
        // read later wins.
        val wishes = wishes(c, rows(c, "SELECT * FROM WishItem WHERE workId IN (?)", listOf(ids), ::readWishItem)).associateBy { it.item.workId }
        return works.map { WorkView(it, places[it.id].orEmpty(), wishes[it.id]) }
    }

    /**
     * Unlike shelf items, no activity is dropped here. A null or unmatched work or member id
     * becomes null in the ActivityItem.
     */
    private fun activityItems(c: SQLiteConnection, activities: List<Activity>): List<ActivityItem> {
        val works = worksById(c, activities.mapNotNull { it.workId })
        val members = rows(c, "SELECT * FROM Member WHERE id IN (?)", listOf(activities.mapNotNull { it.memberId }.toSet()), ::readMember)
            .associateBy { it.id }
        return activities.map { ActivityItem(it, it.workId?.let(works::get), it.memberId?.let(members::get)) }
    }

    /**
     * All readers follow the same rules. Nullable columns are tested with isNull first. Integer
     * columns come back as Long and are narrowed with toInt. Flags are integers where any nonzero
     * value means true. Enum columns hold the constant's name, so enumValueOf throws on a name the
     * enum lacks.
     */
    private fun readWork(s: SQLiteStatement) = Work(
        id = s.getText(col(s, "id")),
        title = s.getText(col(s, "title")),
        authors = converters.toList(s.getText(col(s, "authors"))),
        isbn10 = if (s.isNull(col(s, "isbn10"))) null else s.getText(col(s, "isbn10")),
        isbn13 = if (s.isNull(col(s, "isbn13"))) null else s.getText(col(s, "isbn13")),
        openLibraryId = if (s.isNull(col(s, "openLibraryId"))) null else s.getText(col(s, "openLibraryId")),
        googleBooksId = if (s.isNull(col(s, "googleBooksId"))) null else s.getText(col(s, "googleBooksId")),
        coverUrl = if (s.isNull(col(s, "coverUrl"))) null else s.getText(col(s, "coverUrl")),
        coverHash = if (s.isNull(col(s, "coverHash"))) null else s.getText(col(s, "coverHash")),
        year = if (s.isNull(col(s, "year"))) null else s.getLong(col(s, "year")).toInt(),
        publisher = if (s.isNull(col(s, "publisher"))) null else s.getText(col(s, "publisher")),
        language = if (s.isNull(col(s, "language"))) null else s.getText(col(s, "language")),
        genresByUser = s.getLong(col(s, "genresByUser")) != 0L,
        tagsByUser = s.getLong(col(s, "tagsByUser")) != 0L,
        labelsCheckedAt = if (s.isNull(col(s, "labelsCheckedAt"))) null else s.getLong(col(s, "labelsCheckedAt")),
        description = if (s.isNull(col(s, "description"))) null else s.getText(col(s, "description")),
        descriptionCheckedAt = if (s.isNull(col(s, "descriptionCheckedAt"))) null else s.getLong(col(s, "descriptionCheckedAt")),
        pageCount = if (s.isNull(col(s, "pageCount"))) null else s.getLong(col(s, "pageCount")).toInt(),
        format = if (s.isNull(col(s, "format"))) null else enumValueOf<BookFormat>(s.getText(col(s, "format"))),
        editionCheckedAt = if (s.isNull(col(s, "editionCheckedAt"))) null else s.getLong(col(s, "editionCheckedAt")),
        originalTitle = if (s.isNull(col(s, "originalTitle"))) null else s.getText(col(s, "originalTitle")),
        seriesDismissed = s.getLong(col(s, "seriesDismissed")) != 0L,
        needsDetails = s.getLong(col(s, "needsDetails")) != 0L,
    )
    /**
     * columns and the value lambda are parallel lists: the n-th value binds to the n-th column. A
     * new field must go in the same place in both, and into readWork. update also depends on this
     * order to find the id value.
     */
    private val workTable = Table<Work>(
        "Work", listOf("id", "title", "authors", "isbn10", "isbn13", "openLibraryId", "googleBooksId", "coverUrl", "coverHash", "year", "publisher", "language", "genresByUser", "tagsByUser", "labelsCheckedAt", "description", "descriptionCheckedAt", "pageCount", "format", "editionCheckedAt", "originalTitle", "seriesDismissed", "needsDetails"), listOf("id"),
    ) { e -> listOf(e.id, e.title, converters.fromList(e.authors), e.isbn10, e.isbn13, e.openLibraryId, e.googleBooksId, e.coverUrl, e.coverHash, e.year, e.publisher, e.language, e.genresByUser, e.tagsByUser, e.labelsCheckedAt, e.description, e.descriptionCheckedAt, e.pageCount, e.format, e.editionCheckedAt, e.originalTitle, e.seriesDismissed, e.needsDetails) }
    /**
     * Copy keeps its own isbn13, isbn10, publisher and cover fields apart from Work's. Queries
     * below target them directly; for example, adoptCopyCover tests Copy.isbn13 and
     * fillCopyPublisher writes Copy.publisher.
     */
    private fun readCopy(s: SQLiteStatement) = Copy(
        id = s.getText(col(s, "id")),
        workId = s.getText(col(s, "workId")),
        status = enumValueOf<CopyStatus>(s.getText(col(s, "status"))),
        addedAt = s.getLong(col(s, "addedAt")),
        purchasedFrom = if (s.isNull(col(s, "purchasedFrom"))) null else s.getText(col(s, "purchasedFrom")),
        purchasePriceCents = if (s.isNull(col(s, "purchasePriceCents"))) null else s.getLong(col(s, "purchasePriceCents")),
        purchaseCurrency = if (s.isNull(col(s, "purchaseCurrency"))) null else s.getText(col(s, "purchaseCurrency")),
        purchasedAt = if (s.isNull(col(s, "purchasedAt"))) null else s.getLong(col(s, "purchasedAt")),
        notes = if (s.isNull(col(s, "notes"))) null else s.getText(col(s, "notes")),
        shelfId = if (s.isNull(col(s, "shelfId"))) null else s.getText(col(s, "shelfId")),
        removedReason = if (s.isNull(col(s, "removedReason"))) null else enumValueOf<RemovalReason>(s.getText(col(s, "removedReason"))),
        removedNote = if (s.isNull(col(s, "removedNote"))) null else s.getText(col(s, "removedNote")),
        removedAt = if (s.isNull(col(s, "removedAt"))) null else s.getLong(col(s, "removedAt")),
        sourceUrl = if (s.isNull(col(s, "sourceUrl"))) null else s.getText(col(s, "sourceUrl")),
        format = enumValueOf<BookFormat>(s.getText(col(s, "format"))),
        platform = if (s.isNull(col(s, "platform"))) null else s.getText(col(s, "platform")),
        boxSetId = if (s.isNull(col(s, "boxSetId"))) null else s.getText(col(s, "boxSetId")),
        shelfPos = if (s.isNull(col(s, "shelfPos"))) null else s.getDouble(col(s, "shelfPos")),
        isbn13 = if (s.isNull(col(s, "isbn13"))) null else s.getText(col(s, "isbn13")),
        isbn10 = if (s.isNull(col(s, "isbn10"))) null else s.getText(col(s, "isbn10")),
        publisher = if (s.isNull(col(s, "publisher"))) null else s.getText(col(s, "publisher")),
        coverUrl = if (s.isNull(col(s, "coverUrl"))) null else s.getText(col(s, "coverUrl")),
        coverHash = if (s.isNull(col(s, "coverHash"))) null else s.getText(col(s, "coverHash")),
    )
    private val copyTable = Table<Copy>(
        "Copy", listOf("id", "workId", "status", "addedAt", "purchasedFrom", "purchasePriceCents", "purchaseCurrency", "purchasedAt", "notes", "shelfId", "removedReason", "removedNote", "removedAt", "sourceUrl", "format", "platform", "boxSetId", "shelfPos", "isbn13", "isbn10", "publisher", "coverUrl", "coverHash"), listOf("id"),
    ) { e -> listOf(e.id, e.workId, e.status, e.addedAt, e.purchasedFrom, e.purchasePriceCents, e.purchaseCurrency, e.purchasedAt, e.notes, e.shelfId, e.removedReason, e.removedNote, e.removedAt, e.sourceUrl, e.format, e.platform, e.boxSetId, e.shelfPos, e.isbn13, e.isbn10, e.publisher, e.coverUrl, e.coverHash) }
    private fun readCopyOwner(s: SQLiteStatement) = CopyOwner(
        copyId = s.getText(col(s, "copyId")),
        memberId = s.getText(col(s, "memberId")),
    )
    /**
     * Both columns form the key, so rows are added with insert and removed with deleteOwners or
     * detachOwnership, not updated.
     */
    private val copyOwnerTable = Table<CopyOwner>(
        "CopyOwner", listOf("copyId", "memberId"), listOf("copyId", "memberId"),
    ) { e -> listOf(e.copyId, e.memberId) }
    private fun readMember(s: SQLiteStatement) = Member(
        id = s.getText(col(s, "id")),
        name = s.getText(col(s, "name")),
        color = s.getText(col(s, "color")),
    )
    private val memberTable = Table<Member>(
        "Member", listOf("id", "name", "color"), listOf("id"),
    ) { e -> listOf(e.id, e.name, e.color) }
    private fun readReadingEvent(s: SQLiteStatement) = ReadingEvent(
        id = s.getText(col(s, "id")),
        memberId = s.getText(col(s, "memberId")),
        workId = s.getText(col(s, "workId")),
        status = enumValueOf<ReadingStatus>(s.getText(col(s, "status"))),
        startedAt = if (s.isNull(col(s, "startedAt"))) null else s.getLong(col(s, "startedAt")),
        endedAt = if (s.isNull(col(s, "endedAt"))) null else s.getLong(col(s, "endedAt")),
        ratingQuarters = if (s.isNull(col(s, "ratingQuarters"))) null else s.getLong(col(s, "ratingQuarters")).toInt(),
        format = if (s.isNull(col(s, "format"))) null else enumValueOf<BookFormat>(s.getText(col(s, "format"))),
    )
    private val readingEventTable = Table<ReadingEvent>(
        "ReadingEvent", listOf("id", "memberId", "workId", "status", "startedAt", "endedAt", "ratingQuarters", "format"), listOf("id"),
    ) { e -> listOf(e.id, e.memberId, e.workId, e.status, e.startedAt, e.endedAt, e.ratingQuarters, e.format) }
    private fun readSeries(s: SQLiteStatement) = Series(
        id = s.getText(col(s, "id")),
        name = s.getText(col(s, "name")),
        normalizedKey = s.getText(col(s, "normalizedKey")),
        hardcoverSeriesId = if (s.isNull(col(s, "hardcoverSeriesId"))) null else s.getLong(col(s, "hardcoverSeriesId")),
        parentSeriesId = if (s.isNull(col(s, "parentSeriesId"))) null else s.getText(col(s, "parentSeriesId")),
        totalVolumes = if (s.isNull(col(s, "totalVolumes"))) null else s.getLong(col(s, "totalVolumes")).toInt(),
    )
    private val seriesTable = Table<Series>(
        "Series", listOf("id", "name", "normalizedKey", "hardcoverSeriesId", "parentSeriesId", "totalVolumes"), listOf("id"),
    ) { e -> listOf(e.id, e.name, e.normalizedKey, e.hardcoverSeriesId, e.parentSeriesId, e.totalVolumes) }
    private fun readWorkSeries(s: SQLiteStatement) = WorkSeries(
        workId = s.getText(col(s, "workId")),
        seriesId = s.getText(col(s, "seriesId")),
        position = if (s.isNull(col(s, "position"))) null else s.getDouble(col(s, "position")),
    )
    private val workSeriesTable = Table<WorkSeries>(
        "WorkSeries", listOf("workId", "seriesId", "position"), listOf("workId", "seriesId"),
    ) { e -> listOf(e.workId, e.seriesId, e.position) }
    private fun readImportRun(s: SQLiteStatement) = ImportRun(
        id = s.getText(col(s, "id")),
        fileName = s.getText(col(s, "fileName")),
        createdAt = s.getLong(col(s, "createdAt")),
        status = enumValueOf<ImportRunStatus>(s.getText(col(s, "status"))),
        message = if (s.isNull(col(s, "message"))) null else s.getText(col(s, "message")),
        readFlagChoice = enumValueOf<ReadFlagChoice>(s.getText(col(s, "readFlagChoice"))),
        readFlagMemberId = if (s.isNull(col(s, "readFlagMemberId"))) null else s.getText(col(s, "readFlagMemberId")),
    )
    private val importRunTable = Table<ImportRun>(
        "ImportRun", listOf("id", "fileName", "createdAt", "status", "message", "readFlagChoice", "readFlagMemberId"), listOf("id"),
    ) { e -> listOf(e.id, e.fileName, e.createdAt, e.status, e.message, e.readFlagChoice, e.readFlagMemberId) }
    /**
     * raw, match and ownerIds are stored as text and decoded through converters. match and
     * ownerIds are null-checked first; raw is decoded as is.
     */
    private fun readImportRow(s: SQLiteStatement) = ImportRow(
        importKey = s.getText(col(s, "importKey")),
        runId = s.getText(col(s, "runId")),
        position = s.getLong(col(s, "position")).toInt(),
        raw = converters.toRow(s.getText(col(s, "raw"))),
        status = enumValueOf<ImportRowStatus>(s.getText(col(s, "status"))),
        confidence = if (s.isNull(col(s, "confidence"))) null else enumValueOf<MatchConfidence>(s.getText(col(s, "confidence"))),
        match = if (s.isNull(col(s, "match"))) null else converters.toMatch(s.getText(col(s, "match"))),
        attempts = s.getLong(col(s, "attempts")).toInt(),
        ownerIds = if (s.isNull(col(s, "ownerIds"))) null else converters.toList(s.getText(col(s, "ownerIds"))),
        copyId = if (s.isNull(col(s, "copyId"))) null else s.getText(col(s, "copyId")),
    )
    private val importRowTable = Table<ImportRow>(
        "ImportRow", listOf("importKey", "runId", "position", "raw", "status", "confidence", "match", "attempts", "ownerIds", "copyId"), listOf("importKey"),
    ) { e -> listOf(e.importKey, e.runId, e.position, converters.fromRow(e.raw), e.status, e.confidence, e.match?.let(converters::fromMatch), e.attempts, e.ownerIds?.let(converters::fromList), e.copyId) }
    private fun readImportTag(s: SQLiteStatement) = ImportTag(
        runId = s.getText(col(s, "runId")),
        tag = s.getText(col(s, "tag")),
        meaning = enumValueOf<TagMeaning>(s.getText(col(s, "meaning"))),
        memberId = if (s.isNull(col(s, "memberId"))) null else s.getText(col(s, "memberId")),
        status = if (s.isNull(col(s, "status"))) null else enumValueOf<ReadingStatus>(s.getText(col(s, "status"))),
    )
    /**
     * Keyed by run and tag together, so an upsert replaces the card for that tag within the same
     * run and leaves other runs' cards alone.
     */
    private val importTagTable = Table<ImportTag>(
        "ImportTag", listOf("runId", "tag", "meaning", "memberId", "status"), listOf("runId", "tag"),
    ) { e -> listOf(e.runId, e.tag, e.meaning, e.memberId, e.status) }
    private fun readWishItem(s: SQLiteStatement) = WishItem(
        id = s.getText(col(s, "id")),
        workId = s.getText(col(s, "workId")),
        createdAt = s.getLong(col(s, "createdAt")),
        sourceUrl = if (s.isNull(col(s, "sourceUrl"))) null else s.getText(col(s, "sourceUrl")),
        format = if (s.isNull(col(s, "format"))) null else enumValueOf<BookFormat>(s.getText(col(s, "format"))),
    )
    private val wishItemTable = Table<WishItem>(
        "WishItem", listOf("id", "workId", "createdAt", "sourceUrl", "format"), listOf("id"),
    ) { e -> listOf(e.id, e.workId, e.createdAt, e.sourceUrl, e.format) }
    private fun readWishItemMember(s: SQLiteStatement) = WishItemMember(
        wishItemId = s.getText(col(s, "wishItemId")),
        memberId = s.getText(col(s, "memberId")),
    )
    private val wishItemMemberTable = Table<WishItemMember>(
        "WishItemMember", listOf("wishItemId", "memberId"), listOf("wishItemId", "memberId"),
    ) { e -> listOf(e.wishItemId, e.memberId) }
    private fun readShelf(s: SQLiteStatement) = Shelf(
        id = s.getText(col(s, "id")),
        name = s.getText(col(s, "name")),
        position = s.getLong(col(s, "position")).toInt(),
    )
    private val shelfTable = Table<Shelf>(
        "Shelf", listOf("id", "name", "position"), listOf("id"),
    ) { e -> listOf(e.id, e.name, e.position) }
    private fun readLoan(s: SQLiteStatement) = Loan(
        id = s.getText(col(s, "id")),
        copyId = s.getText(col(s, "copyId")),
        direction = enumValueOf<LoanDirection>(s.getText(col(s, "direction"))),
        person = s.getText(col(s, "person")),
        lentOn = s.getLong(col(s, "lentOn")),
        dueOn = if (s.isNull(col(s, "dueOn"))) null else s.getLong(col(s, "dueOn")),
        returnedOn = if (s.isNull(col(s, "returnedOn"))) null else s.getLong(col(s, "returnedOn")),
        note = if (s.isNull(col(s, "note"))) null else s.getText(col(s, "note")),
    )
    private val loanTable = Table<Loan>(
        "Loan", listOf("id", "copyId", "direction", "person", "lentOn", "dueOn", "returnedOn", "note"), listOf("id"),
    ) { e -> listOf(e.id, e.copyId, e.direction, e.person, e.lentOn, e.dueOn, e.returnedOn, e.note) }
    /**
     * Keyed by work, source and label, so the same label text can be stored once per source for a
     * work.
     */
    private fun readWorkLabel(s: SQLiteStatement) = WorkLabel(
        workId = s.getText(col(s, "workId")),
        source = enumValueOf<LabelSource>(s.getText(col(s, "source"))),
        label = s.getText(col(s, "label")),
        weight = s.getLong(col(s, "weight")).toInt(),
    )
    private val workLabelTable = Table<WorkLabel>(
        "WorkLabel", listOf("workId", "source", "label", "weight"), listOf("workId", "source", "label"),
    ) { e -> listOf(e.workId, e.source, e.label, e.weight) }
    private fun readWorkGenre(s: SQLiteStatement) = WorkGenre(
        workId = s.getText(col(s, "workId")),
        genre = enumValueOf<Genre>(s.getText(col(s, "genre"))),
        source = enumValueOf<LabelSource>(s.getText(col(s, "source"))),
        rank = s.getLong(col(s, "rank")).toInt(),
        rawLabel = if (s.isNull(col(s, "rawLabel"))) null else s.getText(col(s, "rawLabel")),
    )
    /**
     * Keyed by work and genre only, so a work holds each genre once, whatever its source.
     */
    private val workGenreTable = Table<WorkGenre>(
        "WorkGenre", listOf("workId", "genre", "source", "rank", "rawLabel"), listOf("workId", "genre"),
    ) { e -> listOf(e.workId, e.genre, e.source, e.rank, e.rawLabel) }
    private fun readTag(s: SQLiteStatement) = Tag(
        id = s.getText(col(s, "id")),
        name = s.getText(col(s, "name")),
        key = s.getText(col(s, "key")),
    )
    private val tagTable = Table<Tag>(
        "Tag", listOf("id", "name", "key"), listOf("id"),
    ) { e -> listOf(e.id, e.name, e.key) }
    private fun readWorkTag(s: SQLiteStatement) = WorkTag(
        workId = s.getText(col(s, "workId")),
        tagId = s.getText(col(s, "tagId")),
        source = enumValueOf<LabelSource>(s.getText(col(s, "source"))),
    )
    /**
     * Keyed by work and tag, so each tag appears on a work once, with a single source.
     */
    private val workTagTable = Table<WorkTag>(
        "WorkTag", listOf("workId", "tagId", "source"), listOf("workId", "tagId"),
    ) { e -> listOf(e.workId, e.tagId, e.source) }
    private fun readBookCollection(s: SQLiteStatement) = BookCollection(
        id = s.getText(col(s, "id")),
        name = s.getText(col(s, "name")),
        position = s.getLong(col(s, "position")).toInt(),
        publisher = if (s.isNull(col(s, "publisher"))) null else s.getText(col(s, "publisher")),
    )
    /**
     * The entity is BookCollection, but the table is named Collection, and every query below uses
     * that table name.
     */
    private val bookCollectionTable = Table<BookCollection>(
        "Collection", listOf("id", "name", "position", "publisher"), listOf("id"),
    ) { e -> listOf(e.id, e.name, e.position, e.publisher) }
    private fun readCollectionItem(s: SQLiteStatement) = CollectionItem(
        collectionId = s.getText(col(s, "collectionId")),
        workId = s.getText(col(s, "workId")),
        position = s.getLong(col(s, "position")).toInt(),
    )
    private val collectionItemTable = Table<CollectionItem>(
        "CollectionItem", listOf("collectionId", "workId", "position"), listOf("collectionId", "workId"),
    ) { e -> listOf(e.collectionId, e.workId, e.position) }
    private fun readNoteEntry(s: SQLiteStatement) = NoteEntry(
        id = s.getText(col(s, "id")),
        workId = s.getText(col(s, "workId")),
        memberId = s.getText(col(s, "memberId")),
        text = s.getText(col(s, "text")),
        visibility = enumValueOf<NoteVisibility>(s.getText(col(s, "visibility"))),
        createdAt = s.getLong(col(s, "createdAt")),
        updatedAt = s.getLong(col(s, "updatedAt")),
    )
    private val noteEntryTable = Table<NoteEntry>(
        "NoteEntry", listOf("id", "workId", "memberId", "text", "visibility", "createdAt", "updatedAt"), listOf("id"),
    ) { e -> listOf(e.id, e.workId, e.memberId, e.text, e.visibility, e.createdAt, e.updatedAt) }
    private fun readActivity(s: SQLiteStatement) = Activity(
        id = s.getText(col(s, "id")),
        at = s.getLong(col(s, "at")),
        kind = converters.toKind(s.getText(col(s, "kind"))),
        memberId = if (s.isNull(col(s, "memberId"))) null else s.getText(col(s, "memberId")),
        workId = if (s.isNull(col(s, "workId"))) null else s.getText(col(s, "workId")),
        detail = if (s.isNull(col(s, "detail"))) null else s.getText(col(s, "detail")),
        source = enumValueOf<ActivitySource>(s.getText(col(s, "source"))),
    )
    /**
     * kind goes through converters both ways, not through enumValueOf like the other enum columns.
     */
    private val activityTable = Table<Activity>(
        "Activity", listOf("id", "at", "kind", "memberId", "workId", "detail", "source"), listOf("id"),
    ) { e -> listOf(e.id, e.at, converters.fromKind(e.kind), e.memberId, e.workId, e.detail, e.source) }
    private fun readDeviceClaim(s: SQLiteStatement) = DeviceClaim(
        deviceId = s.getText(col(s, "deviceId")),
        memberId = s.getText(col(s, "memberId")),
    )
    /**
     * deviceId alone is the key, so a device has at most one claim.
     */
    private val deviceClaimTable = Table<DeviceClaim>(
        "DeviceClaim", listOf("deviceId", "memberId"), listOf("deviceId"),
    ) { e -> listOf(e.deviceId, e.memberId) }
    private fun readBoxSet(s: SQLiteStatement) = BoxSet(
        id = s.getText(col(s, "id")),
        title = s.getText(col(s, "title")),
        isbn = if (s.isNull(col(s, "isbn"))) null else s.getText(col(s, "isbn")),
        coverUrl = if (s.isNull(col(s, "coverUrl"))) null else s.getText(col(s, "coverUrl")),
        coverHash = if (s.isNull(col(s, "coverHash"))) null else s.getText(col(s, "coverHash")),
        createdAt = s.getLong(col(s, "createdAt")),
    )
    private val boxSetTable = Table<BoxSet>(
        "BoxSet", listOf("id", "title", "isbn", "coverUrl", "coverHash", "createdAt"), listOf("id"),
    ) { e -> listOf(e.id, e.title, e.isbn, e.coverUrl, e.coverHash, e.createdAt) }
    /**
     * These readers serve the projection queries below. Each reads the alias names those queries
     * give their columns, such as copies, books and owner.
     */
    private fun readPublisherCount(s: SQLiteStatement) = PublisherCount(name = s.getText(col(s, "name")), copies = s.getLong(col(s, "copies")).toInt())
    private fun readShelfCount(s: SQLiteStatement) = ShelfCount(shelfId = s.getText(col(s, "shelfId")), copies = s.getLong(col(s, "copies")).toInt())
    private fun readSeriesAuthors(s: SQLiteStatement) = SeriesAuthors(seriesId = s.getText(col(s, "seriesId")), authors = converters.toList(s.getText(col(s, "authors"))))
    private fun readMemberCounts(s: SQLiteStatement) = MemberCounts(memberId = s.getText(col(s, "memberId")), books = s.getLong(col(s, "books")).toInt(), readings = s.getLong(col(s, "readings")).toInt(), wishes = s.getLong(col(s, "wishes")).toInt(), notes = s.getLong(col(s, "notes")).toInt())
    private fun readSeriesPosition(s: SQLiteStatement) = SeriesPosition(seriesId = s.getText(col(s, "seriesId")), position = if (s.isNull(col(s, "position"))) null else s.getDouble(col(s, "position")))
    private fun readVolumeTitle(s: SQLiteStatement) = VolumeTitle(position = s.getDouble(col(s, "position")), title = s.getText(col(s, "title")), authors = converters.toList(s.getText(col(s, "authors"))))
    /**
     * owner holds a CoverOwner constant name; coversToAdopt supplies it as the literal 'WORK'.
     */
    private fun readCoverToAdopt(s: SQLiteStatement) = CoverToAdopt(owner = enumValueOf<CoverOwner>(s.getText(col(s, "owner"))), id = s.getText(col(s, "id")), url = s.getText(col(s, "url")))

    /**
     * ABORT means inserting a work whose id already exists throws and writes nothing.
     */
    override suspend fun insert(work: Work) {
        insert(workTable, listOf(work), "ABORT")
    }
    override suspend fun update(work: Work) {
        update(workTable, listOf(work))
    }
    override suspend fun work(id: String): Work? =
        read("SELECT * FROM Work WHERE id = ?", listOf(id)) { first(it, ::readWork) }
    override suspend fun allWorks(): List<Work> =
        read("SELECT * FROM Work", listOf()) { all(it, ::readWork) }
    /**
     * COUNT(*) always yields exactly one row, so first never returns null here and the !! cannot
     * fire; this holds for every count query below.
     */
    override suspend fun workCount(): Int =
        read("SELECT COUNT(*) FROM Work", listOf()) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * With no ORDER BY, LIMIT 1 returns an unspecified one of the works sharing that ISBN.
     */
    override suspend fun workByIsbn13(isbn13: String): Work? =
        read("SELECT * FROM Work WHERE isbn13 = ? LIMIT 1", listOf(isbn13)) { first(it, ::readWork) }
    /**
     * Looks at the copies' own isbn13, not Work's, and DISTINCT returns each work once however
     * many of its copies match.
     */
    override suspend fun workIdsByCopyIsbn13(isbn13: String): List<String> =
        read("SELECT DISTINCT workId FROM Copy WHERE isbn13 = ?", listOf(isbn13)) { all(it, { s -> s.getText(0) }) }
    /**
     * Picks a copy of the work with no CopyOwner row. `purchasedAt IS NULL` is 0 for dated copies,
     * so they come first, oldest purchase first, then by id. Example: unowned copies a
     * (purchasedAt null), b (200) and c (100) give c.
     */
    override suspend fun unclaimedCopyId(workId: String): String? =
        read("SELECT c.id FROM Copy c WHERE c.workId = ? AND NOT EXISTS (SELECT 1 FROM CopyOwner o WHERE o.copyId = c.id) ORDER BY c.purchasedAt IS NULL, c.purchasedAt, c.id LIMIT 1", listOf(workId)) { first(it, { s -> s.getText(0) }) }
    override suspend fun deleteWishForWork(workId: String) {
        write("DELETE FROM WishItem WHERE workId = ?", listOf(workId))
    }
    /**
     * Live form of workTagsOf; it reruns only when WorkTag changes.
     */
    override fun workTags(workId: String): Flow<List<WorkTag>> =
        observe(arrayOf("WorkTag"), "SELECT * FROM WorkTag WHERE workId = ?", listOf(workId)) { all(it, ::readWorkTag) }
    override suspend fun workTagsOf(workId: String): List<WorkTag> =
        read("SELECT * FROM WorkTag WHERE workId = ?", listOf(workId)) { all(it, ::readWorkTag) }
    override suspend fun insertWorkTags(tags: List<WorkTag>) {
        insert(workTagTable, tags, "IGNORE")
    }
    override suspend fun deleteWorkTag(workId: String, tagId: String) {
        write("DELETE FROM WorkTag WHERE workId = ? AND tagId = ?", listOf(workId, tagId))
    }
    override suspend fun deleteAutoTags(workId: String) {
        // Keeps only the rows whose source is USER; rows with any other source are deleted.
        write("DELETE FROM WorkTag WHERE workId = ? AND source <> 'USER'", listOf(workId))
    }
    override suspend fun setTagsByUser(workId: String, byUser: Boolean) {
        write("UPDATE Work SET tagsByUser = ? WHERE id = ?", listOf(byUser, workId))
    }
    override fun tags(): Flow<List<Tag>> =
        observe(arrayOf("Tag"), "SELECT * FROM Tag ORDER BY name", listOf()) { all(it, ::readTag) }
    override suspend fun tagByKey(key: String): Tag? =
        read("SELECT * FROM Tag WHERE `key` = ? LIMIT 1", listOf(key)) { first(it, ::readTag) }
    override suspend fun insert(tag: Tag) {
        insert(tagTable, listOf(tag), "ABORT")
    }
    override suspend fun deleteUnusedTags() {
        // The subquery covers the tags of all works, so a tag is kept while any work still uses
        // it.
        write("DELETE FROM Tag WHERE id NOT IN (SELECT DISTINCT tagId FROM WorkTag)", listOf())
    }
    override suspend fun insertGenres(genres: List<WorkGenre>) {
        // IGNORE keeps a stored (workId, genre) pair as it is, source and rank included, and skips
        // the new one.
        insert(workGenreTable, genres, "IGNORE")
    }
    override suspend fun genresOf(workId: String): List<WorkGenre> =
        read("SELECT * FROM WorkGenre WHERE workId = ?", listOf(workId)) { all(it, ::readWorkGenre) }
    override suspend fun deleteGenres(workId: String) {
        write("DELETE FROM WorkGenre WHERE workId = ?", listOf(workId))
    }
    override suspend fun setGenresByUser(workId: String, byUser: Boolean) {
        write("UPDATE Work SET genresByUser = ? WHERE id = ?", listOf(byUser, workId))
    }
    /**
     * Works whose labelsCheckedAt is unset, highest rowid first, so the most recently inserted
     * works come first.
     */
    override suspend fun worksWithoutGenres(): List<Work> =
        read("SELECT * FROM Work WHERE labelsCheckedAt IS NULL ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    override suspend fun setLabelsCheckedAt(workId: String, at: Long) {
        write("UPDATE Work SET labelsCheckedAt = ? WHERE id = ?", listOf(at, workId))
    }
    /**
     * editionCheckedAt is written even when pages and format are null, so worksWithoutEdition
     * stops returning the work after any lookup.
     */
    override suspend fun setEdition(workId: String, pages: Int?, format: BookFormat?, at: Long) {
        write("UPDATE Work SET pageCount = ?, format = ?, editionCheckedAt = ? WHERE id = ?", listOf(pages, format, at, workId))
    }
    override suspend fun worksWithoutEdition(): List<Work> =
        read("SELECT * FROM Work WHERE editionCheckedAt IS NULL ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    override suspend fun worksWithoutLabels(): List<Work> =
        read("SELECT * FROM Work WHERE labelsCheckedAt IS NULL ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    override suspend fun worksWithoutOriginalTitle(): List<Work> =
        read("SELECT * FROM Work WHERE originalTitle IS NULL ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    /**
     * Fills only copies of the work that have no publisher yet; a copy's existing publisher is
     * never overwritten.
     */
    override suspend fun fillCopyPublisher(workId: String, publisher: String) {
        write("UPDATE Copy SET publisher = ? WHERE workId = ? AND publisher IS NULL", listOf(publisher, workId))
    }
    /**
     * Counts copies, not works, per publisher text. The grouping compares text exactly, so names
     * differing only in case are counted apart.
     */
    override suspend fun publisherCounts(): List<PublisherCount> =
        read("SELECT publisher AS name, COUNT(*) AS copies FROM Copy WHERE publisher IS NOT NULL GROUP BY publisher", listOf()) { all(it, ::readPublisherCount) }
    override suspend fun insertLabels(labels: List<WorkLabel>) {
        insert(workLabelTable, labels, "IGNORE")
    }
    override suspend fun labelsOf(workId: String): List<WorkLabel> =
        read("SELECT * FROM WorkLabel WHERE workId = ?", listOf(workId)) { all(it, ::readWorkLabel) }
    override suspend fun deleteLabels(workId: String) {
        write("DELETE FROM WorkLabel WHERE workId = ?", listOf(workId))
    }
    /**
     * As with setEdition, the check time is written together with the value, so a null description
     * still marks the work as checked.
     */
    override suspend fun setDescription(workId: String, description: String?, at: Long) {
        write("UPDATE Work SET description = ?, descriptionCheckedAt = ? WHERE id = ?", listOf(description, at, workId))
    }
    /**
     * Leaves out works whose isbn13 starts with a dot: in LIKE '.%' the dot is literal and %
     * matches the rest. A work with no isbn13 is still included.
     */
    override suspend fun worksWithoutDescription(): List<Work> =
        read("SELECT * FROM Work WHERE descriptionCheckedAt IS NULL AND (isbn13 IS NULL OR isbn13 NOT LIKE '.%') ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    /**
     * The complementary set: works whose isbn13 starts with a dot and that have no description
     * yet, newest rowid first.
     */
    override suspend fun legacyPlaceholders(): List<Work> =
        read("SELECT * FROM Work WHERE isbn13 LIKE '.%' AND description IS NULL ORDER BY rowid DESC", listOf()) { all(it, ::readWork) }
    /**
     * Only works are listed, each tagged with the literal owner 'WORK'. A work qualifies when it
     * has a cover URL and either no isbn13 or one starting with a dot.
     */
    override suspend fun coversToAdopt(): List<CoverToAdopt> =
        read("SELECT 'WORK' AS owner, id, coverUrl AS url FROM Work WHERE coverUrl IS NOT NULL AND (isbn13 IS NULL OR isbn13 LIKE '.%')", listOf()) { all(it, ::readCoverToAdopt) }
    override suspend fun importKeys(): List<String> =
        read("SELECT importKey FROM ImportRow", listOf()) { all(it, { s -> s.getText(0) }) }
    /**
     * Each adopt call repeats its selection test inside the UPDATE and returns the changed row
     * count, so 0 means the row is gone or no longer qualifies. The tests differ: Work also
     * accepts a null isbn13, while Copy and BoxSet need a value that starts with a dot.
     */
    override suspend fun adoptWorkCover(id: String, url: String, hash: String): Int = write("UPDATE Work SET coverUrl = ?, coverHash = ? WHERE id = ? AND (isbn13 IS NULL OR isbn13 LIKE '.%')", listOf(url, hash, id))
    override suspend fun adoptCopyCover(id: String, url: String, hash: String): Int = write("UPDATE Copy SET coverUrl = ?, coverHash = ? WHERE id = ? AND isbn13 LIKE '.%'", listOf(url, hash, id))
    override suspend fun adoptBoxSetCover(id: String, url: String, hash: String): Int = write("UPDATE BoxSet SET coverUrl = ?, coverHash = ? WHERE id = ? AND isbn LIKE '.%'", listOf(url, hash, id))
    override suspend fun setCoverHash(workId: String, hash: String?) {
        write("UPDATE Work SET coverHash = ? WHERE id = ?", listOf(hash, workId))
    }
    override suspend fun insert(copy: Copy) {
        insert(copyTable, listOf(copy), "ABORT")
    }
    override suspend fun update(copy: Copy) {
        update(copyTable, listOf(copy))
    }
    override suspend fun copy(id: String): Copy? =
        read("SELECT * FROM Copy WHERE id = ?", listOf(id)) { first(it, ::readCopy) }
    override suspend fun copiesNow(): List<Copy> =
        read("SELECT * FROM Copy", listOf()) { all(it, ::readCopy) }
    override suspend fun copyCount(): Int =
        read("SELECT COUNT(*) FROM Copy", listOf()) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun deleteCopy(copyId: String) {
        write("DELETE FROM Copy WHERE id = ?", listOf(copyId))
    }
    override suspend fun setBox(copyId: String, boxId: String?) {
        write("UPDATE Copy SET boxSetId = ? WHERE id = ?", listOf(boxId, copyId))
    }
    override suspend fun setStatus(copyId: String, status: CopyStatus) {
        write("UPDATE Copy SET status = ? WHERE id = ?", listOf(status, copyId))
    }
    /**
     * ABORT on the (copyId, memberId) key: one duplicate pair fails the whole batch, because each
     * runs it in a single transaction.
     */
    override suspend fun insert(owners: List<CopyOwner>) {
        insert(copyOwnerTable, owners, "ABORT")
    }
    override suspend fun deleteOwners(copyId: String) {
        write("DELETE FROM CopyOwner WHERE copyId = ?", listOf(copyId))
    }
    /**
     * copyIds is spread into the IN list; an empty list deletes nothing.
     */
    override suspend fun deleteOwners(copyIds: List<String>) {
        write("DELETE FROM CopyOwner WHERE copyId IN (?)", listOf(copyIds))
    }
    override suspend fun ownersOf(copyIds: List<String>): List<CopyOwner> =
        read("SELECT * FROM CopyOwner WHERE copyId IN (?)", listOf(copyIds)) { all(it, ::readCopyOwner) }
    override suspend fun insert(loan: Loan) {
        insert(loanTable, listOf(loan), "ABORT")
    }
    override suspend fun update(loan: Loan) {
        update(loanTable, listOf(loan))
    }
    override suspend fun loan(id: String): Loan? =
        read("SELECT * FROM Loan WHERE id = ?", listOf(id)) { first(it, ::readLoan) }
    /**
     * An open loan is one with returnedOn unset. With no order given, any one of several open
     * loans may be returned; openLoans counts them all.
     */
    override suspend fun openLoanOf(copyId: String): Loan? =
        read("SELECT * FROM Loan WHERE copyId = ? AND returnedOn IS NULL LIMIT 1", listOf(copyId)) { first(it, ::readLoan) }
    override suspend fun openLoans(copyId: String): Int =
        read("SELECT COUNT(*) FROM Loan WHERE copyId = ? AND returnedOn IS NULL", listOf(copyId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun loansOf(copyId: String): Int =
        read("SELECT COUNT(*) FROM Loan WHERE copyId = ?", listOf(copyId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun otherCopies(workId: String, copyId: String): Int =
        read("SELECT COUNT(*) FROM Copy WHERE workId = ? AND id != ?", listOf(workId, copyId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * One row per distinct person text, ordered by that person's latest lentOn; returned loans
     * count as well.
     */
    override fun recentPeople(): Flow<List<String>> =
        observe(arrayOf("Loan"), "SELECT person FROM Loan GROUP BY person ORDER BY MAX(lentOn) DESC", listOf()) { all(it, { s -> s.getText(0) }) }
    /**
     * Sorts by startedAt, or endedAt when there is no start. A reading with neither sorts first,
     * because SQLite orders NULL lowest when ascending. Ties go to the higher id first.
     */
    override fun readings(workId: String): Flow<List<ReadingEvent>> =
        observe(arrayOf("ReadingEvent"), "SELECT * FROM ReadingEvent WHERE workId = ? ORDER BY COALESCE(startedAt, endedAt), id DESC", listOf(workId)) { all(it, ::readReadingEvent) }
    /**
     * Counts, across all members, the readings of the work that have an endedAt.
     */
    override suspend fun readCount(workId: String): Int =
        read("SELECT COUNT(*) FROM ReadingEvent WHERE workId = ? AND endedAt IS NOT NULL", listOf(workId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun insert(note: NoteEntry) {
        insert(noteEntryTable, listOf(note), "ABORT")
    }
    override suspend fun noteEntry(id: String): NoteEntry? =
        read("SELECT * FROM NoteEntry WHERE id = ?", listOf(id)) { first(it, ::readNoteEntry) }
    /**
     * The memberId condition limits deletion to the author's own note; 0 means the note is missing
     * or belongs to another member.
     */
    override suspend fun deleteNote(id: String, memberId: String): Int = write("DELETE FROM NoteEntry WHERE id = ? AND memberId = ?", listOf(id, memberId))
    /**
     * Same ownership rule as deleteNote: another member's note is left untouched and the call
     * returns 0.
     */
    override suspend fun updateNote(id: String, memberId: String, text: String, visibility: NoteVisibility, at: Long): Int = write("UPDATE NoteEntry SET text = ?, visibility = ?, updatedAt = ? WHERE id = ? AND memberId = ?", listOf(text, visibility, at, id, memberId))
    /**
     * The member sees all of their own notes plus other members' notes whose visibility is not
     * PRIVATE, newest first.
     */
    override fun notes(workId: String, memberId: String): Flow<List<NoteEntry>> =
        observe(arrayOf("NoteEntry"), "SELECT * FROM NoteEntry WHERE workId = ? AND (memberId = ? OR visibility != 'PRIVATE') ORDER BY createdAt DESC, id DESC", listOf(workId, memberId)) { all(it, ::readNoteEntry) }
    override suspend fun notesByOthers(workId: String, memberId: String): Int =
        read("SELECT COUNT(*) FROM NoteEntry WHERE workId = ? AND memberId != ?", listOf(workId, memberId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * Upsert on id: an event whose id is already stored has all of its other columns replaced.
     */
    override suspend fun upsert(event: ReadingEvent) {
        upsert(readingEventTable, listOf(event))
    }
    override suspend fun readingEvent(id: String): ReadingEvent? =
        read("SELECT * FROM ReadingEvent WHERE id = ?", listOf(id)) { first(it, ::readReadingEvent) }
    override suspend fun insertWishMembers(members: List<WishItemMember>) {
        insert(wishItemMemberTable, members, "IGNORE")
    }
    override suspend fun deleteReadingEvent(id: String) {
        write("DELETE FROM ReadingEvent WHERE id = ?", listOf(id))
    }
    /**
     * Keeps event id and deletes every other event of the same member and work that has the same
     * startedAt and endedAt. IS treats two NULLs as equal, so missing times still match. Example:
     * keeping (m1, w1, 100, null) deletes another (m1, w1, 100, null) but not (m1, w1, 100, 200).
     * An id that is not stored deletes nothing.
     */
    override suspend fun dropDuplicateReadings(id: String) {
        write("DELETE FROM ReadingEvent WHERE id != ? AND EXISTS (SELECT 1 FROM ReadingEvent r WHERE r.id = ? AND r.workId = ReadingEvent.workId AND r.memberId = ReadingEvent.memberId AND r.startedAt IS ReadingEvent.startedAt AND r.endedAt IS ReadingEvent.endedAt)", listOf(id, id))
    }
    override suspend fun readingsNow(memberId: String, workId: String): List<ReadingEvent> =
        read("SELECT * FROM ReadingEvent WHERE memberId = ? AND workId = ? ORDER BY COALESCE(startedAt, endedAt), id DESC", listOf(memberId, workId)) { all(it, ::readReadingEvent) }
    /**
     * Only OWNED or LENT copies count as active; a BORROWED or REMOVED copy with that ISBN is
     * never returned.
     */
    override suspend fun activeCopyIdByIsbn13(isbn13: String): String? =
        read("SELECT id FROM Copy WHERE isbn13 = ? AND status IN ('OWNED', 'LENT') LIMIT 1", listOf(isbn13)) { first(it, { s -> s.getText(0) }) }
    /**
     * Newest purchase first. SQLite puts NULL purchasedAt last in descending order, and id breaks
     * ties.
     */
    override suspend fun activeCopyId(workId: String): String? =
        read("SELECT id FROM Copy WHERE workId = ? AND status IN ('OWNED', 'LENT') ORDER BY purchasedAt DESC, id LIMIT 1", listOf(workId)) { first(it, { s -> s.getText(0) }) }
    /**
     * The CASE ranks copies whose format is in formats ahead of the rest, then applies
     * activeCopyId's order. So a copy is still returned when none has a wanted format, and an
     * empty formats list gives plain activeCopyId. Example: formats [X], with an OWNED copy in
     * format Y and a LENT copy in X, returns the X copy.
     */
    override suspend fun activeCopyIdIn(workId: String, formats: List<String>): String? =
        read("SELECT id FROM Copy WHERE workId = ? AND status IN ('OWNED', 'LENT') ORDER BY CASE WHEN format IN (?) THEN 0 ELSE 1 END, purchasedAt DESC, id LIMIT 1", listOf(workId, formats)) { first(it, { s -> s.getText(0) }) }
    override suspend fun activeCopyIdInBox(boxId: String): String? =
        read("SELECT id FROM Copy WHERE boxSetId = ? AND status IN ('OWNED', 'LENT') LIMIT 1", listOf(boxId)) { first(it, { s -> s.getText(0) }) }
    /**
     * Across all members and works, latest time first; a reading with neither time set comes last.
     */
    override fun allReadings(): Flow<List<ReadingEvent>> =
        observe(arrayOf("ReadingEvent"), "SELECT * FROM ReadingEvent ORDER BY COALESCE(startedAt, endedAt) DESC, id DESC", listOf()) { all(it, ::readReadingEvent) }
    /**
     * There is no id tiebreak here, so events with equal times come back in unspecified order.
     */
    override fun readings(memberId: String, workId: String): Flow<List<ReadingEvent>> =
        observe(arrayOf("ReadingEvent"), "SELECT * FROM ReadingEvent WHERE memberId = ? AND workId = ? ORDER BY COALESCE(startedAt, endedAt)", listOf(memberId, workId)) { all(it, ::readReadingEvent) }
    override fun series(): Flow<List<Series>> =
        observe(arrayOf("Series"), "SELECT * FROM Series ORDER BY name", listOf()) { all(it, ::readSeries) }
    override suspend fun allSeries(): List<Series> =
        read("SELECT * FROM Series", listOf()) { all(it, ::readSeries) }
    /**
     * Upsert on id: an existing series has its name, normalizedKey and every other column
     * overwritten by the incoming values, nulls included.
     */
    override suspend fun upsert(series: List<Series>) {
        upsert(seriesTable, series)
    }
    override suspend fun series(id: String): Series? =
        read("SELECT * FROM Series WHERE id = ?", listOf(id)) { first(it, ::readSeries) }
    override suspend fun upsert(entry: WorkSeries) {
        upsert(workSeriesTable, listOf(entry))
    }
    override suspend fun seriesEntries(seriesId: String): List<WorkSeries> =
        read("SELECT * FROM WorkSeries WHERE seriesId = ?", listOf(seriesId)) { all(it, ::readWorkSeries) }
    override suspend fun seriesOfWork(workId: String): List<WorkSeries> =
        read("SELECT * FROM WorkSeries WHERE workId = ?", listOf(workId)) { all(it, ::readWorkSeries) }
    override suspend fun removeFromSeries(workId: String, seriesId: String) {
        write("DELETE FROM WorkSeries WHERE workId = ? AND seriesId = ?", listOf(workId, seriesId))
    }
    /**
     * Moves every placement from series from into series into. A work placed in both collides on
     * the (workId, seriesId) key, and the UPDATE then fails.
     */
    override suspend fun reparentSeries(from: String, into: String) {
        write("UPDATE WorkSeries SET seriesId = ? WHERE seriesId = ?", listOf(into, from))
    }
    /**
     * Runs the same UPDATE as reparentSeries, so the entries are moved, not duplicated.
     */
    override suspend fun copySeriesEntries(from: String, into: String) {
        write("UPDATE WorkSeries SET seriesId = ? WHERE seriesId = ?", listOf(into, from))
    }
    override suspend fun setSeriesDismissed(workId: String, dismissed: Boolean) {
        write("UPDATE Work SET seriesDismissed = ? WHERE id = ?", listOf(dismissed, workId))
    }
    override suspend fun seriesCount(workId: String): Int =
        read("SELECT COUNT(*) FROM WorkSeries WHERE workId = ?", listOf(workId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun deleteSeries(id: String) {
        write("DELETE FROM Series WHERE id = ?", listOf(id))
    }
    /**
     * Returns how many series had no placements left. Wishes are not consulted here, unlike in
     * deleteSeriesIfEmpty.
     */
    override suspend fun deleteOrphanSeries(): Int = write("DELETE FROM Series WHERE NOT EXISTS (SELECT 1 FROM WorkSeries WHERE WorkSeries.seriesId = Series.id)", listOf())
    override suspend fun deleteSeriesIfEmpty(id: String) {
        // Deletes the series only when no WorkSeries row places a work in it and no wished work is
        // placed in it; id is bound once for each of its three uses.
        write("DELETE FROM Series WHERE id = ? AND NOT EXISTS (SELECT 1 FROM WorkSeries ws WHERE ws.seriesId = ?) AND NOT EXISTS (SELECT 1 FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = ?)", listOf(id, id, id))
    }
    override suspend fun insert(shelf: Shelf) {
        insert(shelfTable, listOf(shelf), "ABORT")
    }
    override suspend fun deleteShelf(id: String) {
        write("DELETE FROM Shelf WHERE id = ?", listOf(id))
    }
    override suspend fun renameShelf(id: String, name: String) {
        write("UPDATE Shelf SET name = ? WHERE id = ?", listOf(name, id))
    }
    /**
     * Ordered by position, with name breaking ties.
     */
    override fun shelves(): Flow<List<Shelf>> =
        observe(arrayOf("Shelf"), "SELECT * FROM Shelf ORDER BY position, name", listOf()) { all(it, ::readShelf) }
    override suspend fun shelvesNow(): List<Shelf> =
        read("SELECT * FROM Shelf ORDER BY position, name", listOf()) { all(it, ::readShelf) }
    override suspend fun setShelfPosition(id: String, position: Int) {
        write("UPDATE Shelf SET position = ? WHERE id = ?", listOf(position, id))
    }
    /**
     * copyIds is spread into the IN list; a null shelfId takes the copies off any shelf.
     */
    override suspend fun setShelf(copyIds: List<String>, shelfId: String?) {
        write("UPDATE Copy SET shelfId = ? WHERE id IN (?)", listOf(shelfId, copyIds))
    }
    override suspend fun setShelfPos(copyId: String, pos: Double?) {
        write("UPDATE Copy SET shelfPos = ? WHERE id = ?", listOf(pos, copyId))
    }
    /**
     * IS is used instead of =, so a null shelfId clears the positions of copies on no shelf, which
     * = NULL would never match.
     */
    override suspend fun clearShelfPos(shelfId: String?) {
        write("UPDATE Copy SET shelfPos = NULL WHERE shelfId IS ?", listOf(shelfId))
    }
    /**
     * tables must name every table that shelfItems reads, or edits there would not refresh the
     * shelf. Copies are sorted by the stored authors text and then the title, both ignoring case,
     * and shelfItems keeps that order.
     */
    override fun shelf(): Flow<List<ShelfItem>> =
        createFlow(__db, false, arrayOf("CollectionItem", "Copy", "CopyOwner", "Loan", "Member", "Series", "Tag", "Work", "WorkGenre", "WorkSeries", "WorkTag")) { c -> shelfItems(c, rows(c, "SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status IN ('OWNED', 'LENT') ORDER BY Work.authors COLLATE NOCASE, Work.title COLLATE NOCASE", listOf(), ::readCopy)) }
    /**
     * Same as shelf, but BORROWED copies are included too.
     */
    override fun shelfAndBorrowed(): Flow<List<ShelfItem>> =
        createFlow(__db, false, arrayOf("CollectionItem", "Copy", "CopyOwner", "Loan", "Member", "Series", "Tag", "Work", "WorkGenre", "WorkSeries", "WorkTag")) { c -> shelfItems(c, rows(c, "SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status IN ('OWNED', 'LENT', 'BORROWED') ORDER BY Work.authors COLLATE NOCASE, Work.title COLLATE NOCASE", listOf(), ::readCopy)) }
    /**
     * Emits null when the copy is missing or its work is.
     */
    override fun shelfItem(copyId: String): Flow<ShelfItem?> =
        createFlow(__db, false, arrayOf("CollectionItem", "Copy", "CopyOwner", "Loan", "Member", "Series", "Tag", "Work", "WorkGenre", "WorkSeries", "WorkTag")) { c -> shelfItems(c, rows(c, "SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.id = ?", listOf(copyId), ::readCopy)).firstOrNull() }
    /**
     * Counts only OWNED or LENT copies that are on a shelf; a shelf without such copies has no
     * row.
     */
    override fun shelfCounts(): Flow<List<ShelfCount>> =
        observe(arrayOf("Copy"), "SELECT shelfId, COUNT(*) AS copies FROM Copy WHERE status IN ('OWNED', 'LENT') AND shelfId IS NOT NULL GROUP BY shelfId", listOf()) { all(it, ::readShelfCount) }
    override suspend fun copiesInBox(boxId: String): Int =
        read("SELECT COUNT(*) FROM Copy WHERE boxSetId = ?", listOf(boxId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun insert(box: BoxSet) {
        insert(boxSetTable, listOf(box), "ABORT")
    }
    override suspend fun update(box: BoxSet) {
        update(boxSetTable, listOf(box))
    }
    override suspend fun boxSet(id: String): BoxSet? =
        read("SELECT * FROM BoxSet WHERE id = ?", listOf(id)) { first(it, ::readBoxSet) }
    override suspend fun deleteBox(id: String) {
        write("DELETE FROM BoxSet WHERE id = ?", listOf(id))
    }
    override suspend fun boxSetByIsbn(isbn13: String): BoxSet? =
        read("SELECT * FROM BoxSet WHERE isbn = ? LIMIT 1", listOf(isbn13)) { first(it, ::readBoxSet) }
    /**
     * UNION drops duplicates, so a hash used by several rows or tables is listed once.
     */
    override suspend fun coverHashes(): List<String> =
        read("SELECT coverHash FROM Work WHERE coverHash IS NOT NULL UNION SELECT coverHash FROM Copy WHERE coverHash IS NOT NULL UNION SELECT coverHash FROM BoxSet WHERE coverHash IS NOT NULL", listOf()) { all(it, { s -> s.getText(0) }) }
    /**
     * Adds up the uses of the hash across works, copies and box sets; the hash is bound once for
     * each subquery.
     */
    override suspend fun coverUses(hash: String): Int =
        read("SELECT (SELECT COUNT(*) FROM Work WHERE coverHash = ?) + (SELECT COUNT(*) FROM Copy WHERE coverHash = ?) + (SELECT COUNT(*) FROM BoxSet WHERE coverHash = ?)", listOf(hash, hash, hash)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun worksWithCover(hash: String): Int =
        read("SELECT COUNT(*) FROM Work WHERE coverHash = ?", listOf(hash)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun insert(collection: BookCollection) {
        insert(bookCollectionTable, listOf(collection), "ABORT")
    }
    override suspend fun renameCollection(id: String, name: String) {
        write("UPDATE Collection SET name = ? WHERE id = ?", listOf(name, id))
    }
    override suspend fun deleteCollection(id: String) {
        write("DELETE FROM Collection WHERE id = ?", listOf(id))
    }
    /**
     * REPLACE: adding a work already in the collection overwrites its position instead of failing.
     */
    override suspend fun insert(item: CollectionItem) {
        insert(collectionItemTable, listOf(item), "REPLACE")
    }
    override suspend fun removeFromCollection(collectionId: String, workId: String) {
        write("DELETE FROM CollectionItem WHERE collectionId = ? AND workId = ?", listOf(collectionId, workId))
    }
    override suspend fun setCollectionPosition(collectionId: String, workId: String, position: Int) {
        write("UPDATE CollectionItem SET position = ? WHERE collectionId = ? AND workId = ?", listOf(position, collectionId, workId))
    }
    override suspend fun setCollectionPublisher(id: String, publisher: String?) {
        write("UPDATE Collection SET publisher = ? WHERE id = ?", listOf(publisher, id))
    }
    /**
     * The LEFT JOIN keeps collections with no items. CollectionItem is watched too, so adding or
     * removing items re-emits the list.
     */
    override fun collections(): Flow<List<BookCollection>> =
        observe(arrayOf("Collection", "CollectionItem"), "SELECT Collection.*, COUNT(CollectionItem.workId) AS size FROM Collection LEFT JOIN CollectionItem ON CollectionItem.collectionId = Collection.id GROUP BY Collection.id ORDER BY Collection.name COLLATE NOCASE", listOf()) { all(it, ::readBookCollection) }
    override suspend fun collectionsNow(): List<BookCollection> =
        read("SELECT * FROM Collection ORDER BY name COLLATE NOCASE", listOf()) { all(it, ::readBookCollection) }
    override suspend fun collectionItemsNow(collectionId: String): List<CollectionItem> =
        read("SELECT * FROM CollectionItem WHERE collectionId = ? ORDER BY position, workId", listOf(collectionId)) { all(it, ::readCollectionItem) }
    override fun collectionIdsOf(workId: String): Flow<List<String>> =
        observe(arrayOf("CollectionItem"), "SELECT DISTINCT collectionId FROM CollectionItem WHERE workId = ?", listOf(workId)) { all(it, { s -> s.getText(0) }) }
    /**
     * One row per placement, so a series repeats its works' author lists once per work.
     */
    override suspend fun seriesAuthors(): List<SeriesAuthors> =
        read("SELECT ws.seriesId AS seriesId, w.authors AS authors FROM WorkSeries ws JOIN Work w ON w.id = ws.workId", listOf()) { all(it, ::readSeriesAuthors) }
    /**
     * Driven by CopyOwner, so a member who owns no copy gets no row, even with readings, wishes or
     * notes. books counts that member's ownership rows; the other totals come from per-member
     * subqueries.
     */
    override suspend fun memberCounts(): List<MemberCounts> =
        read("SELECT co.memberId AS memberId, COUNT(*) AS books, (SELECT COUNT(*) FROM ReadingEvent r WHERE r.memberId = co.memberId) AS readings, (SELECT COUNT(*) FROM WishItemMember w WHERE w.memberId = co.memberId) AS wishes, (SELECT COUNT(*) FROM NoteEntry n WHERE n.memberId = co.memberId) AS notes FROM CopyOwner co GROUP BY co.memberId", listOf()) { all(it, ::readMemberCounts) }
    /**
     * One row per matching copy and placement, so a work with two copies reports its position
     * twice, and a placement without a position comes back as null.
     */
    override suspend fun ownedPositions(): List<SeriesPosition> =
        read("SELECT ws.seriesId AS seriesId, ws.position AS position FROM Copy c JOIN WorkSeries ws ON ws.workId = c.workId WHERE c.status IN ('OWNED', 'LENT', 'BORROWED')", listOf()) { all(it, ::readSeriesPosition) }
    /**
     * Placements without a position are left out.
     */
    override fun volumeTitles(seriesId: String): Flow<List<VolumeTitle>> =
        observe(arrayOf("WorkSeries", "Work"), "SELECT ws.position AS position, w.title AS title, w.authors AS authors FROM WorkSeries ws JOIN Work w ON w.id = ws.workId WHERE ws.seriesId = ? AND ws.position IS NOT NULL", listOf(seriesId)) { all(it, ::readVolumeTitle) }
    /**
     * Reads every WishItem, then loads works and members for them; it reruns when any of the four
     * watched tables changes.
     */
    override fun wishes(): Flow<List<Wish>> =
        createFlow(__db, false, arrayOf("Member", "WishItem", "WishItemMember", "Work")) { c -> wishes(c, rows(c, "SELECT * FROM WishItem", listOf(), ::readWishItem)) }
    override suspend fun insert(wish: WishItem) {
        insert(wishItemTable, listOf(wish), "ABORT")
    }
    override suspend fun setWishSourceUrlIfMissing(id: String, url: String) {
        write("UPDATE WishItem SET sourceUrl = ? WHERE id = ? AND sourceUrl IS NULL", listOf(url, id))
    }
    override suspend fun wish(id: String): WishItem? =
        read("SELECT * FROM WishItem WHERE id = ?", listOf(id)) { first(it, ::readWishItem) }
    /**
     * With several wishes for one work, any one of them may come back, since no order is given.
     */
    override suspend fun wishForWork(workId: String): WishItem? =
        read("SELECT * FROM WishItem WHERE workId = ?", listOf(workId)) { first(it, ::readWishItem) }
    override suspend fun wishCount(workId: String): Int =
        read("SELECT COUNT(*) FROM WishItem WHERE workId = ?", listOf(workId)) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun wishMemberIds(wishId: String): List<String> =
        read("SELECT memberId FROM WishItemMember WHERE wishItemId = ?", listOf(wishId)) { all(it, { s -> s.getText(0) }) }
    override suspend fun deleteWish(id: String) {
        write("DELETE FROM WishItem WHERE id = ?", listOf(id))
    }
    /**
     * Positions of wished works in the series, one per wish and placement pair.
     */
    override fun wishedPositions(seriesId: String): Flow<List<Double>> =
        observe(arrayOf("WishItem", "WorkSeries"), "SELECT ws.position FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = ? AND ws.position IS NOT NULL", listOf(seriesId)) { all(it, { s -> s.getDouble(0) }) }
    /**
     * Compares position exactly as a real number, so the caller must pass the stored value itself.
     */
    override suspend fun wishForVolume(seriesId: String, position: Double): WishItem? =
        read("SELECT w.* FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = ? AND ws.position = ? LIMIT 1", listOf(seriesId, position)) { first(it, ::readWishItem) }
    override suspend fun worksAt(seriesId: String, position: Double): List<Work> =
        read("SELECT Work.* FROM Work JOIN WorkSeries ON WorkSeries.workId = Work.id WHERE WorkSeries.seriesId = ? AND WorkSeries.position = ?", listOf(seriesId, position)) { all(it, ::readWork) }
    override suspend fun insert(member: Member) {
        insert(memberTable, listOf(member), "ABORT")
    }
    override suspend fun update(member: Member) {
        update(memberTable, listOf(member))
    }
    override suspend fun member(id: String): Member? =
        read("SELECT * FROM Member WHERE id = ?", listOf(id)) { first(it, ::readMember) }
    override suspend fun deleteMember(id: String) {
        write("DELETE FROM Member WHERE id = ?", listOf(id))
    }
    override suspend fun memberCount(): Int =
        read("SELECT COUNT(*) FROM Member", listOf()) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * The OR of three EXISTS tests yields 0 or 1, read as a Boolean; notes are not checked.
     */
    override suspend fun memberHasData(id: String): Boolean =
        read("SELECT EXISTS(SELECT 1 FROM CopyOwner WHERE memberId = ?) OR EXISTS(SELECT 1 FROM WishItemMember WHERE memberId = ?) OR EXISTS(SELECT 1 FROM ReadingEvent WHERE memberId = ?)", listOf(id, id, id)) { first(it, { s -> s.getLong(0) != 0L })!! }
    /**
     * The local member's id is read from SyncState under key 'member'. SyncState is watched as
     * well, so changing that row re-emits. A missing row or member gives null.
     */
    override fun localMember(): Flow<Member?> =
        observe(arrayOf("Member", "SyncState"), "SELECT * FROM Member WHERE id = (SELECT v FROM SyncState WHERE k = 'member')", listOf()) { first(it, ::readMember) }
    override suspend fun localMemberIdNow(): String? =
        read("SELECT id FROM Member WHERE id = (SELECT v FROM SyncState WHERE k = 'member')", listOf()) { first(it, { s -> s.getText(0) }) }
    /**
     * `id = (...)` is 1 for the local member and 0 for everyone else, so DESC puts the local
     * member first and the rest follow by name, ignoring case.
     */
    override fun members(): Flow<List<Member>> =
        observe(arrayOf("Member", "SyncState"), "SELECT * FROM Member ORDER BY id = (SELECT v FROM SyncState WHERE k = 'member') DESC, name COLLATE NOCASE", listOf()) { all(it, ::readMember) }
    override suspend fun membersNow(): List<Member> =
        read("SELECT * FROM Member ORDER BY id = (SELECT v FROM SyncState WHERE k = 'member') DESC, name COLLATE NOCASE", listOf()) { all(it, ::readMember) }
    override suspend fun insert(run: ImportRun) {
        insert(importRunTable, listOf(run), "ABORT")
    }
    override suspend fun update(run: ImportRun) {
        update(importRunTable, listOf(run))
    }
    override suspend fun setImportRunStatus(id: String, status: ImportRunStatus, message: String?) {
        write("UPDATE ImportRun SET status = ?, message = ? WHERE id = ?", listOf(status, message, id))
    }
    override suspend fun setImportRunReadFlag(id: String, choice: ReadFlagChoice, memberId: String?) {
        write("UPDATE ImportRun SET readFlagChoice = ?, readFlagMemberId = ? WHERE id = ?", listOf(choice, memberId, id))
    }
    override suspend fun importRun(id: String): ImportRun? =
        read("SELECT * FROM ImportRun WHERE id = ?", listOf(id)) { first(it, ::readImportRun) }
    /**
     * The run with the highest createdAt; latestBookshelfRunId runs the same query.
     */
    override suspend fun latestImportRunId(): String? =
        read("SELECT id FROM ImportRun ORDER BY createdAt DESC LIMIT 1", listOf()) { first(it, { s -> s.getText(0) }) }
    override suspend fun latestBookshelfRunId(): String? =
        read("SELECT id FROM ImportRun ORDER BY createdAt DESC LIMIT 1", listOf()) { first(it, { s -> s.getText(0) }) }
    /**
     * Every run whose status is not DONE, in no set order.
     */
    override suspend fun openBookshelfRunIds(): List<String> =
        read("SELECT id FROM ImportRun WHERE status != 'DONE'", listOf()) { all(it, { s -> s.getText(0) }) }
    override fun importRuns(): Flow<List<ImportRun>> =
        observe(arrayOf("ImportRun"), "SELECT * FROM ImportRun ORDER BY createdAt DESC", listOf()) { all(it, ::readImportRun) }
    /**
     * ABORT: one duplicate importKey fails the whole batch, which each writes in a single
     * transaction.
     */
    override suspend fun insertImportRows(rows: List<ImportRow>) {
        insert(importRowTable, rows, "ABORT")
    }
    override suspend fun update(row: ImportRow) {
        update(importRowTable, listOf(row))
    }
    override suspend fun importRowsNow(runId: String): List<ImportRow> =
        read("SELECT * FROM ImportRow WHERE runId = ? ORDER BY position", listOf(runId)) { all(it, ::readImportRow) }
    override fun importRows(runId: String): Flow<List<ImportRow>> =
        observe(arrayOf("ImportRow"), "SELECT * FROM ImportRow WHERE runId = ? ORDER BY position", listOf(runId)) { all(it, ::readImportRow) }
    /**
     * Only PENDING rows of the run, in position order.
     */
    override suspend fun pendingImportRows(runId: String): List<ImportRow> =
        read("SELECT * FROM ImportRow WHERE runId = ? AND status = 'PENDING' ORDER BY position", listOf(runId)) { all(it, ::readImportRow) }
    override suspend fun committedImportRows(): List<ImportRow> =
        read("SELECT * FROM ImportRow WHERE status = 'COMMITTED'", listOf()) { all(it, ::readImportRow) }
    override suspend fun importRow(importKey: String): ImportRow? =
        read("SELECT * FROM ImportRow WHERE importKey = ?", listOf(importKey)) { first(it, ::readImportRow) }
    /**
     * `match` is quoted because MATCH is an SQLite keyword. A null match clears the stored value.
     */
    override suspend fun saveImportMatch(importKey: String, status: ImportRowStatus, confidence: MatchConfidence, match: ImportMatch?) {
        write("UPDATE ImportRow SET status = ?, confidence = ?, `match` = ? WHERE importKey = ?", listOf(status, confidence, match?.let(converters::fromMatch), importKey))
    }
    /**
     * ownerIds is already encoded as text and is written unchanged to every row listed in
     * importKeys.
     */
    override suspend fun setImportRowOwners(importKeys: List<String>, ownerIds: String) {
        write("UPDATE ImportRow SET ownerIds = ? WHERE importKey IN (?)", listOf(ownerIds, importKeys))
    }
    /**
     * Only PENDING rows move; rows in any other status stay with their original run.
     */
    override suspend fun moveOpenImportRows(from: List<String>, to: String) {
        write("UPDATE ImportRow SET runId = ? WHERE status = 'PENDING' AND runId IN (?)", listOf(to, from))
    }
    /**
     * The increment happens inside SQL, so the row does not have to be read first.
     */
    override suspend fun countImportAttempt(importKey: String) {
        write("UPDATE ImportRow SET attempts = attempts + 1 WHERE importKey = ?", listOf(importKey))
    }
    override suspend fun upsert(tag: ImportTag) {
        upsert(importTagTable, listOf(tag))
    }
    override suspend fun importTags(runId: String): List<ImportTag> =
        read("SELECT * FROM ImportTag WHERE runId = ?", listOf(runId)) { all(it, ::readImportTag) }
    override suspend fun deviceClaim(deviceId: String): DeviceClaim? =
        read("SELECT * FROM DeviceClaim WHERE deviceId = ?", listOf(deviceId)) { first(it, ::readDeviceClaim) }
    override suspend fun deleteClaimsOf(id: String) {
        write("DELETE FROM DeviceClaim WHERE memberId = ?", listOf(id))
    }
    override fun deviceClaims(): Flow<List<DeviceClaim>> =
        observe(arrayOf("DeviceClaim"), "SELECT * FROM DeviceClaim", listOf()) { all(it, ::readDeviceClaim) }
    /**
     * Emits the SyncOutbox row count, and again whenever that table changes.
     */
    override fun pendingSyncChanges(): Flow<Int> =
        observe(arrayOf("SyncOutbox"), "SELECT COUNT(*) FROM SyncOutbox", listOf()) { first(it, { s -> s.getLong(0).toInt() })!! }
    override suspend fun insert(activity: Activity) {
        insert(activityTable, listOf(activity), "ABORT")
    }
    /**
     * Newest first, with id breaking ties; limit is bound as a parameter.
     */
    override fun activity(limit: Int): Flow<List<ActivityItem>> =
        createFlow(__db, false, arrayOf("Activity", "Member", "Work")) { c -> activityItems(c, rows(c, "SELECT * FROM Activity ORDER BY at DESC, id DESC LIMIT ?", listOf(limit), ::readActivity)) }
    override suspend fun activityCount(): Int =
        read("SELECT COUNT(*) FROM Activity", listOf()) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * Counts only activities strictly after since, so one at exactly since is excluded.
     */
    override suspend fun activityCountSince(since: Long): Int =
        read("SELECT COUNT(*) FROM Activity WHERE at > ?", listOf(since)) { first(it, { s -> s.getLong(0).toInt() })!! }
    /**
     * Keyset paging: pass the at and id of the last item seen to get the next page in the same at
     * DESC, id DESC order. Example: beforeAt 500 and beforeId "m" keep rows with at below 500,
     * plus rows at 500 whose id is below "m". Each filter switches off on a null value or a switch
     * value. allKinds 1 ignores kinds; with 0, an empty kinds list matches nothing. A nonzero
     * source switch keeps one fixed source. title is a substring match with backslash as the
     * escape character.
     */
    override suspend fun activityPage(beforeAt: Long?, beforeId: String?, memberId: String?, allKinds: Int, kinds: List<ActivityKind>, claudeOnly: Int, title: String?, limit: Int): List<ActivityItem> =
        performSuspending(__db, true, false) { c -> activityItems(c, rows(c, "SELECT * FROM Activity WHERE (? IS NULL OR at < ? OR (at = ? AND id < ?)) AND (? IS NULL OR memberId = ?) AND (? = 1 OR kind IN (?)) AND (? = 0 OR source = 'CLAUDE') AND (? IS NULL OR workId IN (SELECT id FROM Work WHERE title LIKE '%' || ? || '%' ESCAPE '\\' COLLATE NOCASE)) ORDER BY at DESC, id DESC LIMIT ?", listOf(beforeAt, beforeAt, beforeAt, beforeId, memberId, memberId, allKinds, kinds, claudeOnly, title, title, limit), ::readActivity)) }
    override fun boxSets(): Flow<List<BoxSet>> =
        observe(arrayOf("BoxSet"), "SELECT * FROM BoxSet ORDER BY title COLLATE NOCASE", listOf()) { all(it, ::readBoxSet) }
    /**
     * Emits null when the work is missing; the tables listed are those that workViews reads.
     */
    override fun workView(id: String): Flow<WorkView?> =
        createFlow(__db, false, arrayOf("Member", "Series", "WishItem", "WishItemMember", "Work", "WorkSeries")) { c -> workViews(c, rows(c, "SELECT * FROM Work WHERE id = ?", listOf(id), ::readWork)).firstOrNull() }
    override suspend fun deleteWork(workId: String) {
        write("DELETE FROM Work WHERE id = ?", listOf(workId))
    }
    /**
     * The LEFT JOINs let a work match on its own columns even without copies, series or labels,
     * and DISTINCT removes the repeats the joins produce. match is a single substring tried
     * against eight columns. It is not escaped, so % and _ in it act as wildcards.
     */
    override suspend fun searchWorkIds(match: String): List<String> =
        read("SELECT DISTINCT w.id FROM Work w LEFT JOIN Copy c ON c.workId = w.id LEFT JOIN WorkSeries ws ON ws.workId = w.id LEFT JOIN Series s ON s.id = ws.seriesId LEFT JOIN WorkLabel wl ON wl.workId = w.id WHERE w.title LIKE '%' || ? || '%' COLLATE NOCASE OR w.authors LIKE '%' || ? || '%' COLLATE NOCASE OR w.publisher LIKE '%' || ? || '%' COLLATE NOCASE OR w.isbn13 LIKE '%' || ? || '%' COLLATE NOCASE OR c.isbn13 LIKE '%' || ? || '%' COLLATE NOCASE OR c.id LIKE '%' || ? || '%' COLLATE NOCASE OR s.name LIKE '%' || ? || '%' COLLATE NOCASE OR wl.label LIKE '%' || ? || '%' COLLATE NOCASE", listOf(match, match, match, match, match, match, match, match)) { all(it, { s -> s.getText(0) }) }
    /**
     * Archiving also takes the copy off its shelf; unarchive restores a status but not a shelf.
     */
    override suspend fun archive(copyId: String, reason: RemovalReason, note: String?, at: Long) {
        write("UPDATE Copy SET status = 'REMOVED', removedReason = ?, removedNote = ?, removedAt = ?, shelfId = NULL WHERE id = ?", listOf(reason, note, at, copyId))
    }
    override suspend fun unarchive(copyId: String, status: CopyStatus) {
        write("UPDATE Copy SET status = ?, removedReason = NULL, removedNote = NULL, removedAt = NULL WHERE id = ?", listOf(status, copyId))
    }
    /**
     * Most recently removed first.
     */
    override fun archived(): Flow<List<ShelfItem>> =
        createFlow(__db, false, arrayOf("CollectionItem", "Copy", "CopyOwner", "Loan", "Member", "Series", "Tag", "Work", "WorkGenre", "WorkSeries", "WorkTag")) { c -> shelfItems(c, rows(c, "SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status = 'REMOVED' ORDER BY Copy.removedAt DESC", listOf(), ::readCopy)) }
    /**
     * This and the three calls after it each clear one kind of row tied to the member: readings,
     * ownerships, notes and wish memberships. None of them deletes the Member row itself.
     */
    override suspend fun deleteReadingEventsFor(memberId: String) {
        write("DELETE FROM ReadingEvent WHERE memberId = ?", listOf(memberId))
    }
    override suspend fun detachOwnership(memberId: String) {
        write("DELETE FROM CopyOwner WHERE memberId = ?", listOf(memberId))
    }
    override suspend fun deleteNotesOf(memberId: String) {
        write("DELETE FROM NoteEntry WHERE memberId = ?", listOf(memberId))
    }
    override suspend fun leaveWishes(memberId: String) {
        write("DELETE FROM WishItemMember WHERE memberId = ?", listOf(memberId))
    }

    companion object {
        /** No @ProvidedTypeConverter is used, so Room needs none to be supplied. */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
