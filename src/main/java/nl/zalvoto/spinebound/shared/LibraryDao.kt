/*
 * Declares the Room data-access interface for the library database, with one query or statement
 * per method and no logic of its own. Reads come in two shapes: Flow queries that re-emit whenever
 * Room sees a change to a table named in their SQL, and suspend one-shot reads. Writes are single
 * statements, so changes that need several steps are composed by callers, which must group the
 * calls in a transaction themselves if they have to commit together. Many updates carry extra
 * WHERE conditions so that they fill only blanks, or change only rows still in a given state, and
 * report through their row count whether they matched.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation, and its Flow methods observe the tables named in their own
 * SQL.
 */
@Dao
interface LibraryDao {
    // ---------- works ----------
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(work: Work)
    /**
     * Matches the row by primary key. A Work whose key has no row changes nothing and raises no
     * error.
     */
    @Update
    suspend fun update(work: Work)
    /**
     * Returns null for an unknown id. allWorks loads the whole table into memory at once.
     */
    @Query("SELECT * FROM Work WHERE id = :id") suspend fun work(id: String): Work?
    @Query("SELECT * FROM Work") suspend fun allWorks(): List<Work>
    @Query("SELECT COUNT(*) FROM Work") suspend fun workCount(): Int

    /** "Is this ISBN already in the library?" */
    @Query("SELECT * FROM Work WHERE isbn13 = :isbn13 LIMIT 1")
    suspend fun workByIsbn13(isbn13: String): Work?

    /** The works whose copies carry this ISBN-13. */
    @Query("SELECT DISTINCT workId FROM Copy WHERE isbn13 = :isbn13")
    suspend fun workIdsByCopyIsbn13(isbn13: String): List<String>

    /** Claim arithmetic: copies of the work nobody has claimed yet. */
    @Query(
        "SELECT c.id FROM Copy c " +
            "WHERE c.workId = :workId AND NOT EXISTS " +
            "(SELECT 1 FROM CopyOwner o WHERE o.copyId = c.id) " +
            "ORDER BY c.purchasedAt IS NULL, c.purchasedAt, c.id LIMIT 1",
    )
    /**
     * A copy that has any CopyOwner row is skipped. In the ORDER BY, purchasedAt IS NULL sorts
     * false (0) before true (1), so copies with a known purchase date come first, earliest first,
     * with id breaking ties. Example: A has no date, B was bought in May and C in March, so the
     * order is C, B, A. Returns null when the work has no copies or every copy is claimed.
     */
    suspend fun unclaimedCopyId(workId: String): String?

    @Query("DELETE FROM WishItem WHERE workId = :workId")
    suspend fun deleteWishForWork(workId: String)

    /**
     * Runs the same query as workTagsOf. This one re-emits on every change to work_tags, while
     * workTagsOf reads a single snapshot.
     */
    @Query("SELECT * FROM WorkTag WHERE workId = :workId")
    fun workTags(workId: String): Flow<List<WorkTag>>

    @Query("SELECT * FROM WorkTag WHERE workId = :workId")
    suspend fun workTagsOf(workId: String): List<WorkTag>

    /**
     * IGNORE skips each row that would break a unique or primary-key constraint. Re-adding an
     * existing tag link is therefore a silent no-op, and the rest of the list still inserts.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertWorkTags(tags: List<WorkTag>)

    @Query("DELETE FROM WorkTag WHERE workId = :workId AND tagId = :tagId")
    suspend fun deleteWorkTag(workId: String, tagId: String)

    /**
     * Removes only links that the user did not make and leaves the USER links untouched.
     */
    @Query("DELETE FROM WorkTag WHERE workId = :workId AND source <> 'USER'")
    suspend fun deleteAutoTags(workId: String)

    @Query("UPDATE Work SET tagsByUser = :byUser WHERE id = :workId")
    suspend fun setTagsByUser(workId: String, byUser: Boolean)

    /**
     * Sorts with the default BINARY collation, so uppercase names come before lowercase ones.
     * tagByKey, by contrast, matches the unique key column.
     */
    @Query("SELECT * FROM Tag ORDER BY name")
    fun tags(): Flow<List<Tag>>

    /** The key column is unique, so at most one row matches. */
    @Query("SELECT * FROM Tag WHERE `key` = :key LIMIT 1")
    suspend fun tagByKey(key: String): Tag?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(tag: Tag)

    /** Sweeps tags that no work uses any more. */
    @Query("DELETE FROM Tag WHERE id NOT IN (SELECT DISTINCT tagId FROM WorkTag)")
    suspend fun deleteUnusedTags()

    /**
     * IGNORE drops duplicate genre links. To replace a work's genres, a caller runs deleteGenres
     * first.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertGenres(genres: List<WorkGenre>)

    @Query("SELECT * FROM WorkGenre WHERE workId = :workId")
    suspend fun genresOf(workId: String): List<WorkGenre>

    @Query("DELETE FROM WorkGenre WHERE workId = :workId")
    suspend fun deleteGenres(workId: String)

    @Query("UPDATE Work SET genresByUser = :byUser WHERE id = :workId")
    suspend fun setGenresByUser(workId: String, byUser: Boolean)

    /** Works the scan has never tried, newest first. */
    @Query("SELECT * FROM Work WHERE labelsCheckedAt IS NULL ORDER BY rowid DESC")
    suspend fun worksWithoutGenres(): List<Work>

    /**
     * Once labelsCheckedAt is stamped, the work leaves worksWithoutLabels, which selects only rows
     * where that column is still null.
     */
    @Query("UPDATE Work SET labelsCheckedAt = :at WHERE id = :workId")
    suspend fun setLabelsCheckedAt(workId: String, at: Long)

    /**
     * Writes pages and format together with the stamp, so passing null for either clears any value
     * already stored. Once editionCheckedAt is set, the work drops out of worksWithoutEdition.
     */
    @Query("UPDATE Work SET pageCount = :pages, format = :format, editionCheckedAt = :at WHERE id = :workId")
    suspend fun setEdition(workId: String, pages: Int?, format: BookFormat?, at: Long)

    /** Lazy first waves, newest first. */
    @Query("SELECT * FROM Work WHERE editionCheckedAt IS NULL ORDER BY rowid DESC")
    suspend fun worksWithoutEdition(): List<Work>

    /**
     * Each "without" query is a queue of works whose matching CheckedAt column is still null,
     * newest first. Stamping that column is what takes a work off its queue.
     */
    @Query("SELECT * FROM Work WHERE labelsCheckedAt IS NULL ORDER BY rowid DESC")
    suspend fun worksWithoutLabels(): List<Work>

    @Query("SELECT * FROM Work WHERE originalTitle IS NULL ORDER BY rowid DESC")
    suspend fun worksWithoutOriginalTitle(): List<Work>

    /** Only fills blanks. */
    @Query("UPDATE Copy SET publisher = :publisher WHERE workId = :workId AND publisher IS NULL")
    suspend fun fillCopyPublisher(workId: String, publisher: String)

    /**
     * Groups exact publisher strings, so spellings that differ in case or spacing are counted
     * separately. Null publishers are left out.
     */
    @Query("SELECT publisher AS name, COUNT(*) AS copies FROM Copy WHERE publisher IS NOT NULL GROUP BY publisher")
    suspend fun publisherCounts(): List<PublisherCount>

    /**
     * IGNORE skips duplicate label links row by row. To replace a work's labels, a caller runs
     * deleteLabels first.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertLabels(labels: List<WorkLabel>)

    @Query("SELECT * FROM WorkLabel WHERE workId = :workId")
    suspend fun labelsOf(workId: String): List<WorkLabel>

    @Query("DELETE FROM WorkLabel WHERE workId = :workId")
    suspend fun deleteLabels(workId: String)

    /**
     * A null description is stored as null and still stamps descriptionCheckedAt, so the work
     * leaves worksWithoutDescription even when it has no description.
     */
    @Query("UPDATE Work SET description = :description, descriptionCheckedAt = :at WHERE id = :workId")
    suspend fun setDescription(workId: String, description: String?, at: Long)

    /**
     * Placeholder works (an isbn13 that starts with a dot) are excluded here. legacyPlaceholders
     * picks them up instead for as long as their description is null, whatever
     * descriptionCheckedAt holds.
     */
    @Query("SELECT * FROM Work WHERE descriptionCheckedAt IS NULL AND (isbn13 IS NULL OR isbn13 NOT LIKE '.%') ORDER BY rowid DESC")
    suspend fun worksWithoutDescription(): List<Work>

    @Query("SELECT * FROM Work WHERE isbn13 LIKE '.%' AND description IS NULL ORDER BY rowid DESC")
    suspend fun legacyPlaceholders(): List<Work>

    /**
     * Selects works with no isbn13, or with one that starts with a dot. The adopt…Cover updates
     * repeat this test, so a row whose isbn13 changed in the meantime is not overwritten.
     */
    @Query("SELECT 'WORK' AS owner, id, coverUrl AS url FROM Work WHERE coverUrl IS NOT NULL AND (isbn13 IS NULL OR isbn13 LIKE '.%')")
    suspend fun coversToAdopt(): List<CoverToAdopt>

    /**
     * Returns the keys of rows from every import run, not just one.
     */
    @Query("SELECT importKey FROM ImportRow")
    suspend fun importKeys(): List<String>

    /**
     * Returns the number of rows changed. The result is 1 when the work still qualifies, and 0
     * when it was deleted or its isbn13 no longer starts with a dot, which tells the caller
     * whether the cover was taken.
     */
    @Query("UPDATE Work SET coverUrl = :url, coverHash = :hash WHERE id = :id AND (isbn13 IS NULL OR isbn13 LIKE '.%')")
    suspend fun adoptWorkCover(id: String, url: String, hash: String): Int

    /**
     * Unlike adoptWorkCover, a copy with a null isbn13 does not qualify: NULL LIKE '.%' yields
     * null, which WHERE treats as false. The return value is the number of rows changed.
     */
    @Query("UPDATE Copy SET coverUrl = :url, coverHash = :hash WHERE id = :id AND isbn13 LIKE '.%'")
    suspend fun adoptCopyCover(id: String, url: String, hash: String): Int

    /**
     * Box sets follow the same rule: only an isbn13 starting with a dot matches, and the result is
     * the number of rows changed.
     */
    @Query("UPDATE BoxSet SET coverUrl = :url, coverHash = :hash WHERE id = :id AND isbn LIKE '.%'")
    suspend fun adoptBoxSetCover(id: String, url: String, hash: String): Int

    @Query("UPDATE Work SET coverHash = :hash WHERE id = :workId")
    suspend fun setCoverHash(workId: String, hash: String?)

    /**
     * ABORT throws on a duplicate key instead of overwriting the existing copy.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(copy: Copy)
    @Update suspend fun update(copy: Copy)
    @Query("SELECT * FROM Copy WHERE id = :id") suspend fun copy(id: String): Copy?
    @Query("SELECT * FROM Copy") suspend fun copiesNow(): List<Copy>
    @Query("SELECT COUNT(*) FROM Copy") suspend fun copyCount(): Int
    @Query("DELETE FROM Copy WHERE id = :copyId") suspend fun deleteCopy(copyId: String)
    @Query("UPDATE Copy SET boxSetId = :boxId WHERE id = :copyId") suspend fun setBox(copyId: String, boxId: String?)
    /**
     * Changing status also changes which queries see the copy: the active-copy and shelf queries
     * match only 'OWNED' and 'LENT'.
     */
    @Query("UPDATE Copy SET status = :status WHERE id = :copyId") suspend fun setStatus(copyId: String, status: CopyStatus)

    /**
     * Room inserts the whole list in one transaction, so with ABORT a single conflicting row fails
     * the entire call. Callers replacing a copy's owners run deleteOwners first.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(owners: List<CopyOwner>)
    @Query("DELETE FROM CopyOwner WHERE copyId = :copyId") suspend fun deleteOwners(copyId: String)
    /**
     * The IN list expands to one bound parameter per id. An empty list becomes IN (), which
     * matches nothing.
     */
    @Query("DELETE FROM CopyOwner WHERE copyId IN (:copyIds)") suspend fun deleteOwners(copyIds: List<String>)
    @Query("SELECT * FROM CopyOwner WHERE copyId IN (:copyIds)") suspend fun ownersOf(copyIds: List<String>): List<CopyOwner>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(loan: Loan)
    @Update suspend fun update(loan: Loan)
    @Query("SELECT * FROM Loan WHERE id = :id") suspend fun loan(id: String): Loan?
    @Query("SELECT * FROM Loan WHERE copyId = :copyId AND returnedOn IS NULL LIMIT 1")
    suspend fun openLoanOf(copyId: String): Loan?
    @Query("SELECT COUNT(*) FROM Loan WHERE copyId = :copyId AND returnedOn IS NULL")
    suspend fun openLoans(copyId: String): Int
    /**
     * Counts returned loans as well as open ones. openLoans counts only loans whose returnedOn is
     * null.
     */
    @Query("SELECT COUNT(*) FROM Loan WHERE copyId = :copyId")
    suspend fun loansOf(copyId: String): Int
    /**
     * Leaves out the given copy, so a result of 0 means the work has no copy besides copyId.
     */
    @Query("SELECT COUNT(*) FROM Copy WHERE workId = :workId AND id != :copyId")
    suspend fun otherCopies(workId: String, copyId: String): Int

    /** People the library has lent to, most recent first. */
    @Query("SELECT person FROM Loan GROUP BY person ORDER BY MAX(lentOn) DESC")
    fun recentPeople(): Flow<List<String>>

    /**
     * Sorts ascending by startedAt, falling back to endedAt when startedAt is null. Rows with both
     * dates null come first because SQLite sorts null lowest, and equal dates fall back to id,
     * descending.
     */
    @Query("SELECT * FROM ReadingEvent WHERE workId = :workId ORDER BY COALESCE(startedAt, endedAt), id DESC")
    fun readings(workId: String): Flow<List<ReadingEvent>>

    @Query("SELECT COUNT(*) FROM ReadingEvent WHERE workId = :workId AND endedAt IS NOT NULL")
    suspend fun readCount(workId: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(note: NoteEntry)

    @Query("SELECT * FROM NoteEntry WHERE id = :id")
    suspend fun noteEntry(id: String): NoteEntry?

    @Query("DELETE FROM NoteEntry WHERE id = :id AND memberId = :memberId")
    suspend fun deleteNote(id: String, memberId: String): Int

    /**
     * Matching on memberId means only the author's own note changes. A result of 0 signals either
     * an unknown id or a note written by someone else, the same as with deleteNote.
     */
    @Query("UPDATE NoteEntry SET text = :text, visibility = :visibility, updatedAt = :at WHERE id = :id AND memberId = :memberId")
    suspend fun updateNote(id: String, memberId: String, text: String, visibility: NoteVisibility, at: Long): Int

    /** The member's own notes plus everyone's non-private ones. */
    @Query(
        "SELECT * FROM NoteEntry WHERE workId = :workId AND (memberId = :memberId OR visibility != 'PRIVATE') " +
            "ORDER BY createdAt DESC, id DESC",
    )
    /**
     * A note qualifies when the viewer wrote it or its visibility is anything other than PRIVATE,
     * so every other visibility value is shown to all members. Ties on createdAt fall back to id,
     * descending, which keeps the order stable.
     */
    fun notes(workId: String, memberId: String): Flow<List<NoteEntry>>

    /** Notes on the work written by other members. */
    @Query("SELECT COUNT(*) FROM NoteEntry WHERE workId = :workId AND memberId != :memberId")
    suspend fun notesByOthers(workId: String, memberId: String): Int

    /**
     * Inserts the event, or updates the existing row when its primary key is already present, so
     * an edited reading keeps its id.
     */
    @Upsert
    suspend fun upsert(event: ReadingEvent)

    @Query("SELECT * FROM ReadingEvent WHERE id = :id")
    suspend fun readingEvent(id: String): ReadingEvent?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertWishMembers(members: List<WishItemMember>)

    @Query("DELETE FROM ReadingEvent WHERE id = :id")
    suspend fun deleteReadingEvent(id: String)

    /** Removes the other readings that repeat this one. */
    @Query(
        "DELETE FROM ReadingEvent WHERE id != :id AND EXISTS (SELECT 1 FROM ReadingEvent r " +
            "WHERE r.id = :id AND r.workId = ReadingEvent.workId AND r.memberId = ReadingEvent.memberId " +
            "AND r.startedAt IS ReadingEvent.startedAt AND r.endedAt IS ReadingEvent.endedAt)",
    )
    /**
     * Keeps the row with :id and deletes every other reading of the same work and member whose
     * startedAt and endedAt equal its own. IS treats two nulls as equal, so two readings with no
     * start and the same finish count as duplicates. If :id does not exist, the EXISTS is false
     * and nothing is deleted.
     */
    suspend fun dropDuplicateReadings(id: String)

    /** A member's readings of a work. */
    @Query("SELECT * FROM ReadingEvent WHERE memberId = :memberId AND workId = :workId ORDER BY COALESCE(startedAt, endedAt), id DESC")
    suspend fun readingsNow(memberId: String, workId: String): List<ReadingEvent>

    /**
     * There is no ORDER BY, so when several active copies share the ISBN, the one returned is
     * whichever SQLite reaches first.
     */
    @Query("SELECT id FROM Copy WHERE isbn13 = :isbn13 AND status IN ('OWNED', 'LENT') LIMIT 1")
    suspend fun activeCopyIdByIsbn13(isbn13: String): String?

    @Query("SELECT id FROM Copy WHERE workId = :workId AND status IN ('OWNED', 'LENT') ORDER BY purchasedAt DESC, id LIMIT 1")
    suspend fun activeCopyId(workId: String): String?

    /** Like [activeCopyId] but format-preferring: an "active" copy is owned OR lent. */
    @Query(
        "SELECT id FROM Copy WHERE workId = :workId AND status IN ('OWNED', 'LENT') " +
            "ORDER BY CASE WHEN format IN (:formats) THEN 0 ELSE 1 END, " +
            "purchasedAt DESC, id LIMIT 1",
    )
    /**
     * The CASE ranks copies whose format is in :formats as 0 and all others as 1, then orders by
     * newest purchasedAt, then by id. Example: with formats = [X], a copy in format X bought in
     * February beats a copy in format Y bought in September. An empty list makes IN () false for
     * every row, which leaves the plain activeCopyId order. With DESC, null dates sort last.
     */
    suspend fun activeCopyIdIn(workId: String, formats: List<String>): String?

    /** First active copy filed in the box. */
    @Query("SELECT id FROM Copy WHERE boxSetId = :boxId AND status IN ('OWNED', 'LENT') LIMIT 1")
    suspend fun activeCopyIdInBox(boxId: String): String?

    @Query("SELECT * FROM ReadingEvent ORDER BY COALESCE(startedAt, endedAt) DESC, id DESC")
    fun allReadings(): Flow<List<ReadingEvent>>

    /**
     * Unlike the one-argument readings, this query has no id tiebreak, so SQLite does not fix the
     * order of rows with equal dates.
     */
    @Query("SELECT * FROM ReadingEvent WHERE memberId = :memberId AND workId = :workId ORDER BY COALESCE(startedAt, endedAt)")
    fun readings(memberId: String, workId: String): Flow<List<ReadingEvent>>

    /**
     * Re-emits the series list, sorted by name with BINARY collation, whenever the series table
     * changes.
     */
    @Query("SELECT * FROM Series ORDER BY name") fun series(): Flow<List<Series>>
    @Query("SELECT * FROM Series") suspend fun allSeries(): List<Series>
    @Upsert
    suspend fun upsert(series: List<Series>)
    @Query("SELECT * FROM Series WHERE id = :id") suspend fun series(id: String): Series?
    @Upsert
    suspend fun upsert(entry: WorkSeries)
    @Query("SELECT * FROM WorkSeries WHERE seriesId = :seriesId") suspend fun seriesEntries(seriesId: String): List<WorkSeries>
    @Query("SELECT * FROM WorkSeries WHERE workId = :workId") suspend fun seriesOfWork(workId: String): List<WorkSeries>
    @Query("DELETE FROM WorkSeries WHERE workId = :workId AND seriesId = :seriesId") suspend fun removeFromSeries(workId: String, seriesId: String)
    /**
     * Moves every entry of :from to :into but leaves the :from series row in place.
     * deleteSeriesIfEmpty or deleteOrphanSeries can remove that row afterwards.
     */
    @Query("UPDATE WorkSeries SET seriesId = :into WHERE seriesId = :from") suspend fun reparentSeries(from: String, into: String)
    /**
     * Runs the same UPDATE as reparentSeries: entries are moved rather than duplicated, and :from
     * is left with none.
     */
    @Query("UPDATE WorkSeries SET seriesId = :into WHERE seriesId = :from") suspend fun copySeriesEntries(from: String, into: String)
    @Query("UPDATE Work SET seriesDismissed = :dismissed WHERE id = :workId") suspend fun setSeriesDismissed(workId: String, dismissed: Boolean)

    @Query("SELECT COUNT(*) FROM WorkSeries WHERE workId = :workId")
    suspend fun seriesCount(workId: String): Int
    /**
     * Deletes the row unconditionally, unlike deleteSeriesIfEmpty.
     */
    @Query("DELETE FROM Series WHERE id = :id")
    suspend fun deleteSeries(id: String)

    /**
     * Removes every series that has no work_series entry and returns how many were deleted. It
     * does not look at wish_items, so a series referred to only by a wish is also removed.
     */
    @Query("DELETE FROM Series WHERE NOT EXISTS (SELECT 1 FROM WorkSeries WHERE WorkSeries.seriesId = Series.id)")
    suspend fun deleteOrphanSeries(): Int

    /**
     * Deletes the series only when neither a work entry nor a wish (through its work's entry)
     * refers to it. Otherwise nothing happens and no error is raised.
     */
    @Query("DELETE FROM Series WHERE id = :id AND NOT EXISTS (SELECT 1 FROM WorkSeries ws WHERE ws.seriesId = :id) AND NOT EXISTS (SELECT 1 FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = :id)")
    suspend fun deleteSeriesIfEmpty(id: String)

    @Insert suspend fun insert(shelf: Shelf)
    @Query("DELETE FROM Shelf WHERE id = :id") suspend fun deleteShelf(id: String)
    @Query("UPDATE Shelf SET name = :name WHERE id = :id") suspend fun renameShelf(id: String, name: String)
    /**
     * Sorts by position, with name deciding the order among shelves that share a position.
     */
    @Query("SELECT * FROM Shelf ORDER BY position, name") fun shelves(): Flow<List<Shelf>>
    @Query("SELECT * FROM Shelf ORDER BY position, name") suspend fun shelvesNow(): List<Shelf>
    @Query("UPDATE Shelf SET position = :position WHERE id = :id") suspend fun setShelfPosition(id: String, position: Int)
    /**
     * Passing null for shelfId takes every listed copy off its shelf.
     */
    @Query("UPDATE Copy SET shelfId = :shelfId WHERE id IN (:copyIds)") suspend fun setShelf(copyIds: List<String>, shelfId: String?)

    /**
     * Passing null clears the copy's position.
     */
    @Query("UPDATE Copy SET shelfPos = :pos WHERE id = :copyId") suspend fun setShelfPos(copyId: String, pos: Double?)
    @Query("UPDATE Copy SET shelfPos = NULL WHERE shelfId IS :shelfId") suspend fun clearShelfPos(shelfId: String?)

    /**
     * Each ShelfItem gets its copy with the work, owners, series, loans, genres, tags and collections.
     * Only 'OWNED' and 'LENT' copies appear, sorted by authors and then title, ignoring ASCII case.
     */
    @Query("SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status IN ('OWNED', 'LENT') ORDER BY Work.authors COLLATE NOCASE, Work.title COLLATE NOCASE")
    fun shelf(): Flow<List<ShelfItem>>

    /**
     * Matches shelf, but also lists borrowed copies.
     */
    @Query("SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status IN ('OWNED', 'LENT', 'BORROWED') ORDER BY Work.authors COLLATE NOCASE, Work.title COLLATE NOCASE")
    fun shelfAndBorrowed(): Flow<List<ShelfItem>>

    /**
     * Emits null when the copy is gone or its work row is missing, because the inner join drops
     * the row.
     */
    @Query("SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.id = :copyId")
    fun shelfItem(copyId: String): Flow<ShelfItem?>

    /**
     * Counts only active copies that sit on a shelf. Shelves with no such copies are absent from
     * the list rather than reported with 0.
     */
    @Query("SELECT shelfId, COUNT(*) AS copies FROM Copy WHERE status IN ('OWNED', 'LENT') AND shelfId IS NOT NULL GROUP BY shelfId")
    fun shelfCounts(): Flow<List<ShelfCount>>

    @Query("SELECT COUNT(*) FROM Copy WHERE boxSetId = :boxId")
    suspend fun copiesInBox(boxId: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(box: BoxSet)
    @Update suspend fun update(box: BoxSet)
    @Query("SELECT * FROM BoxSet WHERE id = :id") suspend fun boxSet(id: String): BoxSet?

    @Query("DELETE FROM BoxSet WHERE id = :id") suspend fun deleteBox(id: String)

    @Query("SELECT * FROM BoxSet WHERE isbn = :isbn13 LIMIT 1")
    suspend fun boxSetByIsbn(isbn13: String): BoxSet?

    /** Every cover hash still in use by a work, copy or box set. */
    @Query(
        "SELECT coverHash FROM Work WHERE coverHash IS NOT NULL " +
            "UNION SELECT coverHash FROM Copy WHERE coverHash IS NOT NULL " +
            "UNION SELECT coverHash FROM BoxSet WHERE coverHash IS NOT NULL",
    )
    /**
     * UNION also removes duplicates, so each hash appears once even when many rows share it.
     */
    suspend fun coverHashes(): List<String>

    @Query(
        "SELECT (SELECT COUNT(*) FROM Work WHERE coverHash = :hash) " +
            "+ (SELECT COUNT(*) FROM Copy WHERE coverHash = :hash) " +
            "+ (SELECT COUNT(*) FROM BoxSet WHERE coverHash = :hash)",
    )
    /**
     * Adds up three scalar subqueries. A result of 0 means no work, copy or box set still refers
     * to the hash.
     */
    suspend fun coverUses(hash: String): Int

    @Query("SELECT COUNT(*) FROM Work WHERE coverHash = :hash")
    suspend fun worksWithCover(hash: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(collection: BookCollection)
    @Query("UPDATE Collection SET name = :name WHERE id = :id") suspend fun renameCollection(id: String, name: String)
    @Query("DELETE FROM Collection WHERE id = :id") suspend fun deleteCollection(id: String)
    /**
     * REPLACE deletes any row that conflicts on a key and then inserts the new one, so re-adding a
     * work to a collection overwrites the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(item: CollectionItem)
    @Query("DELETE FROM CollectionItem WHERE collectionId = :collectionId AND workId = :workId") suspend fun removeFromCollection(collectionId: String, workId: String)
    @Query("UPDATE CollectionItem SET position = :position WHERE collectionId = :collectionId AND workId = :workId") suspend fun setCollectionPosition(collectionId: String, workId: String, position: Int)
    @Query("UPDATE Collection SET publisher = :publisher WHERE id = :id") suspend fun setCollectionPublisher(id: String, publisher: String?)

    /**
     * The LEFT JOIN keeps empty collections. COUNT(collection_items.workId) ignores the null that
     * the join produces, so an empty collection reports size 0 rather than 1.
     */
    @Query("SELECT Collection.*, COUNT(CollectionItem.workId) AS size FROM Collection LEFT JOIN CollectionItem ON CollectionItem.collectionId = Collection.id GROUP BY Collection.id ORDER BY Collection.name COLLATE NOCASE")
    fun collections(): Flow<List<BookCollection>>
    @Query("SELECT * FROM Collection ORDER BY name COLLATE NOCASE") suspend fun collectionsNow(): List<BookCollection>

    @Query("SELECT * FROM CollectionItem WHERE collectionId = :collectionId ORDER BY position, workId") suspend fun collectionItemsNow(collectionId: String): List<CollectionItem>
    @Query("SELECT DISTINCT collectionId FROM CollectionItem WHERE workId = :workId") fun collectionIdsOf(workId: String): Flow<List<String>>

    /** One row per work in a series: the series and that work's authors. */
    @Query("SELECT ws.seriesId AS seriesId, w.authors AS authors FROM WorkSeries ws JOIN Work w ON w.id = ws.workId")
    suspend fun seriesAuthors(): List<SeriesAuthors>

    /**
     * Counts CopyOwner rows as books, so a copy shared by two members counts once for each of
     * them, with each member's readings, wishes and notes. Members who own nothing do not appear.
     */
    @Query(
        "SELECT co.memberId AS memberId, COUNT(*) AS books, " +
            "(SELECT COUNT(*) FROM ReadingEvent r WHERE r.memberId = co.memberId) AS readings, " +
            "(SELECT COUNT(*) FROM WishItemMember w WHERE w.memberId = co.memberId) AS wishes, " +
            "(SELECT COUNT(*) FROM NoteEntry n WHERE n.memberId = co.memberId) AS notes FROM CopyOwner co GROUP BY co.memberId",
    )
    suspend fun memberCounts(): List<MemberCounts>
    /**
     * Includes borrowed copies as well as lent ones, the same statuses that shelfAndBorrowed
     * lists.
     */
    @Query("SELECT ws.seriesId AS seriesId, ws.position AS position FROM Copy c JOIN WorkSeries ws ON ws.workId = c.workId WHERE c.status IN ('OWNED', 'LENT', 'BORROWED')") suspend fun ownedPositions(): List<SeriesPosition>
    @Query("SELECT ws.position AS position, w.title AS title, w.authors AS authors FROM WorkSeries ws JOIN Work w ON w.id = ws.workId WHERE ws.seriesId = :seriesId AND ws.position IS NOT NULL") fun volumeTitles(seriesId: String): Flow<List<VolumeTitle>>
    @Query("SELECT * FROM WishItem") fun wishes(): Flow<List<Wish>>
    @Insert suspend fun insert(wish: WishItem)

    /** Only a missing source link is filled. */
    @Query("UPDATE WishItem SET sourceUrl = :url WHERE id = :id AND sourceUrl IS NULL")
    suspend fun setWishSourceUrlIfMissing(id: String, url: String)
    @Query("SELECT * FROM WishItem WHERE id = :id") suspend fun wish(id: String): WishItem?
    @Query("SELECT * FROM WishItem WHERE workId = :workId") suspend fun wishForWork(workId: String): WishItem?
    @Query("SELECT COUNT(*) FROM WishItem WHERE workId = :workId")
    suspend fun wishCount(workId: String): Int
    @Query("SELECT memberId FROM WishItemMember WHERE wishItemId = :wishId") suspend fun wishMemberIds(wishId: String): List<String>
    @Query("DELETE FROM WishItem WHERE id = :id") suspend fun deleteWish(id: String)
    @Query("SELECT ws.position FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = :seriesId AND ws.position IS NOT NULL") fun wishedPositions(seriesId: String): Flow<List<Double>>
    @Query("SELECT w.* FROM WishItem w JOIN WorkSeries ws ON ws.workId = w.workId WHERE ws.seriesId = :seriesId AND ws.position = :position LIMIT 1") suspend fun wishForVolume(seriesId: String, position: Double): WishItem?
    @Query("SELECT Work.* FROM Work JOIN WorkSeries ON WorkSeries.workId = Work.id WHERE WorkSeries.seriesId = :seriesId AND WorkSeries.position = :position") suspend fun worksAt(seriesId: String, position: Double): List<Work>

    @Insert suspend fun insert(member: Member)
    @Update suspend fun update(member: Member)
    @Query("SELECT * FROM Member WHERE id = :id") suspend fun member(id: String): Member?
    @Query("DELETE FROM Member WHERE id = :id") suspend fun deleteMember(id: String)
    @Query("SELECT COUNT(*) FROM Member") suspend fun memberCount(): Int
    /**
     * Checks only copy_owners, wish_item_members and reading_events. A member who has only notes,
     * loans or device claims gets false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM CopyOwner WHERE memberId = :id) OR EXISTS(SELECT 1 FROM WishItemMember WHERE memberId = :id) OR EXISTS(SELECT 1 FROM ReadingEvent WHERE memberId = :id)")
    suspend fun memberHasData(id: String): Boolean
    /**
     * The local member is the one that SyncState's 'member' row names; localMemberIdNow reads the
     * same row.
     */
    @Query("SELECT * FROM Member WHERE id = (SELECT v FROM SyncState WHERE k = 'member')") fun localMember(): Flow<Member?>
    @Query("SELECT id FROM Member WHERE id = (SELECT v FROM SyncState WHERE k = 'member')") suspend fun localMemberIdNow(): String?
    @Query("SELECT * FROM Member ORDER BY id = (SELECT v FROM SyncState WHERE k = 'member') DESC, name COLLATE NOCASE") fun members(): Flow<List<Member>>
    /**
     * The local member sorts first, then everyone else by name, ignoring ASCII case.
     */
    @Query("SELECT * FROM Member ORDER BY id = (SELECT v FROM SyncState WHERE k = 'member') DESC, name COLLATE NOCASE") suspend fun membersNow(): List<Member>

    @Insert suspend fun insert(run: ImportRun)
    @Update suspend fun update(run: ImportRun)
    @Query("UPDATE ImportRun SET status = :status, message = :message WHERE id = :id") suspend fun setImportRunStatus(id: String, status: ImportRunStatus, message: String?)
    @Query("UPDATE ImportRun SET readFlagChoice = :choice, readFlagMemberId = :memberId WHERE id = :id") suspend fun setImportRunReadFlag(id: String, choice: ReadFlagChoice, memberId: String?)
    @Query("SELECT * FROM ImportRun WHERE id = :id") suspend fun importRun(id: String): ImportRun?
    @Query("SELECT id FROM ImportRun ORDER BY createdAt DESC LIMIT 1") suspend fun latestImportRunId(): String?
    @Query("SELECT id FROM ImportRun ORDER BY createdAt DESC LIMIT 1") suspend fun latestBookshelfRunId(): String?
    @Query("SELECT id FROM ImportRun WHERE status != 'DONE'") suspend fun openBookshelfRunIds(): List<String>

    @Query("SELECT * FROM ImportRun ORDER BY createdAt DESC") fun importRuns(): Flow<List<ImportRun>>
    @Insert suspend fun insertImportRows(rows: List<ImportRow>)
    @Update suspend fun update(row: ImportRow)
    /**
     * Rows come in position order, which is the same order importRows emits.
     */
    @Query("SELECT * FROM ImportRow WHERE runId = :runId ORDER BY position") suspend fun importRowsNow(runId: String): List<ImportRow>
    @Query("SELECT * FROM ImportRow WHERE runId = :runId ORDER BY position") fun importRows(runId: String): Flow<List<ImportRow>>
    @Query("SELECT * FROM ImportRow WHERE runId = :runId AND status = 'PENDING' ORDER BY position") suspend fun pendingImportRows(runId: String): List<ImportRow>
    /**
     * Reads committed rows from every run, not from one run only.
     */
    @Query("SELECT * FROM ImportRow WHERE status = 'COMMITTED'") suspend fun committedImportRows(): List<ImportRow>
    @Query("SELECT * FROM ImportRow WHERE importKey = :importKey") suspend fun importRow(importKey: String): ImportRow?
    @Query("UPDATE ImportRow SET status = :status, confidence = :confidence, `match` = :match WHERE importKey = :importKey") suspend fun saveImportMatch(importKey: String, status: ImportRowStatus, confidence: MatchConfidence, match: ImportMatch?)
    /**
     * Writes the same ownerIds string to every listed row.
     */
    @Query("UPDATE ImportRow SET ownerIds = :ownerIds WHERE importKey IN (:importKeys)") suspend fun setImportRowOwners(importKeys: List<String>, ownerIds: String)
    /**
     * Moves only rows that are still pending from the runs [from] into the run [to]. Committed rows
     * stay in their runs.
     */
    @Query("UPDATE ImportRow SET runId = :to WHERE status = 'PENDING' AND runId IN (:from)") suspend fun moveOpenImportRows(from: List<String>, to: String)

    /**
     * Increments inside SQL, so the new count never depends on a value the caller read earlier.
     */
    @Query("UPDATE ImportRow SET attempts = attempts + 1 WHERE importKey = :importKey") suspend fun countImportAttempt(importKey: String)

    @Upsert suspend fun upsert(tag: ImportTag)
    @Query("SELECT * FROM ImportTag WHERE runId = :runId") suspend fun importTags(runId: String): List<ImportTag>

    @Query("SELECT * FROM DeviceClaim WHERE deviceId = :deviceId") suspend fun deviceClaim(deviceId: String): DeviceClaim?
    /** Drops the device claims of a member. */
    @Query("DELETE FROM DeviceClaim WHERE memberId = :id") suspend fun deleteClaimsOf(id: String)
    @Query("SELECT * FROM DeviceClaim") fun deviceClaims(): Flow<List<DeviceClaim>>

    /**
     * Re-emits the outbox row count whenever the outbox table changes.
     */
    @Query("SELECT COUNT(*) FROM SyncOutbox") fun pendingSyncChanges(): Flow<Int>

    // -- activity --
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(activity: Activity)
    /**
     * In SQLite a negative limit means no upper bound.
     */
    @Query("SELECT * FROM Activity ORDER BY at DESC, id DESC LIMIT :limit") fun activity(limit: Int): Flow<List<ActivityItem>>
    @Query("SELECT COUNT(*) FROM Activity") suspend fun activityCount(): Int
    /**
     * Counts only items strictly after :since, so an item at exactly :since is not counted.
     */
    @Query("SELECT COUNT(*) FROM Activity WHERE at > :since") suspend fun activityCountSince(since: Long): Int

    /** Keyset page of activity older than ([beforeAt], [beforeId]), newest first. */
    @Query(
        "SELECT * FROM Activity " +
            "WHERE (:beforeAt IS NULL OR at < :beforeAt OR (at = :beforeAt AND id < :beforeId)) " +
            "AND (:memberId IS NULL OR memberId = :memberId) " +
            "AND (:allKinds = 1 OR kind IN (:kinds)) " +
            "AND (:claudeOnly = 0 OR source = 'CLAUDE') " +
            "AND (:title IS NULL OR workId IN (SELECT id FROM Work WHERE title LIKE '%' || :title || '%' ESCAPE '\\' COLLATE NOCASE)) " +
            "ORDER BY at DESC, id DESC LIMIT :limit",
    )
    /**
     * Each filter switches itself off: a null beforeAt returns the first page, a null memberId or
     * title matches everything, allKinds = 1 ignores kinds, and claudeOnly = 0 ignores the source.
     * The caller passes the at and id of a page's last item as the next cursor, and id splits
     * items that share the same at. Example: with limit 2 and items (5,c), (5,b), (5,a), the first
     * page ends at (5,b) and the next page returns (5,a). When allKinds = 0, an empty kinds list
     * matches nothing, and % or _ inside title match literally when escaped with a backslash.
     */
    suspend fun activityPage(
        beforeAt: Long?,
        beforeId: String?,
        memberId: String?,
        allKinds: Int,
        kinds: List<ActivityKind>,
        claudeOnly: Int,
        title: String?,
        limit: Int,
    ): List<ActivityItem>

    /**
     * Sorts the box sets by title, ignoring ASCII case.
     */
    @Transaction
    @Query("SELECT * FROM BoxSet ORDER BY title COLLATE NOCASE")
    fun boxSets(): Flow<List<BoxSet>>

    @Transaction @Query("SELECT * FROM Work WHERE id = :id") fun workView(id: String): Flow<WorkView?>

    @Query("DELETE FROM Work WHERE id = :workId") suspend fun deleteWork(workId: String)

    /** Substring match anywhere in the field, case-insensitive. */
    @Query(
        "SELECT DISTINCT w.id FROM Work w " +
            "LEFT JOIN Copy c ON c.workId = w.id " +
            "LEFT JOIN WorkSeries ws ON ws.workId = w.id " +
            "LEFT JOIN Series s ON s.id = ws.seriesId " +
            "LEFT JOIN WorkLabel wl ON wl.workId = w.id " +
            "WHERE w.title LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR w.authors LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR w.publisher LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR w.isbn13 LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR c.isbn13 LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR c.id LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR s.name LIKE '%' || :match || '%' COLLATE NOCASE " +
            "OR wl.label LIKE '%' || :match || '%' COLLATE NOCASE",
    )
    /**
     * The LEFT JOINs keep works that have no copies, series or labels. DISTINCT collapses the
     * duplicates the joins create: a work with 2 copies and 3 labels yields 6 joined rows but only
     * one id. % and _ inside :match act as wildcards, and NOCASE folds only ASCII letters.
     */
    suspend fun searchWorkIds(match: String): List<String>

    // -- archiving --
    @Query("UPDATE Copy SET status = 'REMOVED', removedReason = :reason, removedNote = :note, removedAt = :at, shelfId = NULL WHERE id = :copyId")
    suspend fun archive(copyId: String, reason: RemovalReason, note: String?, at: Long)

    /**
     * Clears the three removal fields and sets the status the caller passes. shelfId, which
     * archive set to null, stays null, so a restored copy is on no shelf.
     */
    @Query("UPDATE Copy SET status = :status, removedReason = NULL, removedNote = NULL, removedAt = NULL WHERE id = :copyId")
    suspend fun unarchive(copyId: String, status: CopyStatus)

    /**
     * Lists the newest removedAt first. Copies whose work row is gone are dropped by the inner
     * join.
     */
    @Query("SELECT Copy.* FROM Copy JOIN Work ON Work.id = Copy.workId WHERE Copy.status = 'REMOVED' ORDER BY Copy.removedAt DESC")
    fun archived(): Flow<List<ShelfItem>>

    // -- deleting a member --
    @Query("DELETE FROM ReadingEvent WHERE memberId = :memberId") suspend fun deleteReadingEventsFor(memberId: String)
    /** Takes the member off every copy they own; the copies stay. */
    @Query("DELETE FROM CopyOwner WHERE memberId = :memberId") suspend fun detachOwnership(memberId: String)
    /** Deletes every note the member wrote. */
    @Query("DELETE FROM NoteEntry WHERE memberId = :memberId") suspend fun deleteNotesOf(memberId: String)
    /** Takes the member off every wish; the wishes stay. */
    @Query("DELETE FROM WishItemMember WHERE memberId = :memberId") suspend fun leaveWishes(memberId: String)
}
