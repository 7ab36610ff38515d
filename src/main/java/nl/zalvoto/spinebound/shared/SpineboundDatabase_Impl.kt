/*
 * Implements SpineboundDatabase on Room, with a 32-table SQLite schema for a book library: works,
 * copies, members, shelves, loans, imports, search and sync bookkeeping. createOpenDelegate
 * returns the object Room drives when it opens the file. A new file goes through createAllTables.
 * An older one runs its migrations between onPreMigrate and onPostMigrate, and onValidateSchema
 * then checks every table. onOpen switches foreign keys on. The same table names appear in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so adding or renaming a table means editing all five. Queries go through one lazily built
 * LibraryDao_Impl returned by dao().
 */
package nl.zalvoto.spinebound.shared

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Silences unchecked-cast and deprecation warnings for the whole class, so new code added inside
 * it gets no such warnings either.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SpineboundDatabase_Impl : SpineboundDatabase() {
  /**
   * Holds the single LibraryDao_Impl for this database. It is built on the first dao() call and
   * reused afterwards. Kotlin's default lazy is synchronized, so two threads asking at the same
   * moment still end up sharing one instance.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  /**
   * Room calls the returned delegate's hooks at fixed points. For a new file it calls
   * createAllTables and onCreate. For an older file it calls onPreMigrate, then the migrations,
   * then onPostMigrate and onValidateSchema. It calls onOpen when a database is opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash must equal the one that createAllTables writes into room_master_table. Room
    // compares the stored value with this one on open, so changing one without the other makes an
    // existing file look like a different schema. SCHEMA_VERSION is the version that migrations
    // must reach.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(SCHEMA_VERSION,
        "e05a27575bf519c732fc58d1641924a4", "23960619cd0173c2451fecc27156bda1") {
      // Builds the whole current schema on an empty database in one pass, without running any
      // migration. Every statement uses IF NOT EXISTS, so objects that already exist are skipped
      // instead of raising an error. Foreign keys may name tables created further down, as Copy
      // names Shelf, because SQLite checks references only when rows are written.
      public override fun createAllTables(connection: SQLiteConnection) {
        // BoxSet has no references of its own. Copy.boxSetId points here with ON DELETE SET NULL,
        // so deleting a box set keeps its copies and only clears their boxSetId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `BoxSet` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `isbn` TEXT, `coverUrl` TEXT, `coverHash` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The four flag columns default to 0, so an insert that leaves them out stores zero
        // instead of breaking NOT NULL. The primary key is TEXT, so SQLite still gives each row a
        // separate integer rowid. The WorkFts triggers key the search index on that rowid, not on
        // id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Work` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `isbn10` TEXT, `isbn13` TEXT, `openLibraryId` TEXT, `googleBooksId` TEXT, `coverUrl` TEXT, `coverHash` TEXT, `year` INTEGER, `publisher` TEXT, `language` TEXT, `genresByUser` INTEGER NOT NULL DEFAULT 0, `tagsByUser` INTEGER NOT NULL DEFAULT 0, `labelsCheckedAt` INTEGER, `description` TEXT, `descriptionCheckedAt` INTEGER, `pageCount` INTEGER, `format` TEXT, `editionCheckedAt` INTEGER, `originalTitle` TEXT, `seriesDismissed` INTEGER NOT NULL DEFAULT 0, `needsDetails` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Unique on isbn13, but SQLite treats NULLs as distinct in a unique index. Any number of
        // works may have no isbn13, while a second work with the same non-null isbn13 is rejected
        // with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Work_isbn13` ON `Work` (`isbn13`)")
        // Copy points to Work with NO ACTION, so a Work that still has copies cannot be deleted
        // while foreign keys are on. Shelf and BoxSet use SET NULL: deleting shelf S turns every
        // copy's shelfId S into NULL. An insert that omits format stores PAPERBACK.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Copy` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `purchasedFrom` TEXT, `purchasePriceCents` INTEGER, `purchaseCurrency` TEXT, `purchasedAt` INTEGER, `notes` TEXT, `shelfId` TEXT, `removedReason` TEXT, `removedNote` TEXT, `removedAt` INTEGER, `sourceUrl` TEXT, `format` TEXT NOT NULL DEFAULT 'PAPERBACK', `platform` TEXT, `boxSetId` TEXT, `shelfPos` REAL, `isbn13` TEXT, `isbn10` TEXT, `publisher` TEXT, `coverUrl` TEXT, `coverHash` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`shelfId`) REFERENCES `Shelf`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`boxSetId`) REFERENCES `BoxSet`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // This index and the next two each cover one foreign-key column of Copy. When a parent
        // Work, Shelf or BoxSet row is deleted, SQLite looks up the matching Copy rows. Without
        // these indexes that lookup scans the whole Copy table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_workId` ON `Copy` (`workId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_shelfId` ON `Copy` (`shelfId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_boxSetId` ON `Copy` (`boxSetId`)")
        // Join table between copies and members. The two-column key stores each member once per
        // copy. Deleting a Copy deletes its owner rows. Deleting a Member who still owns any copy
        // is refused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CopyOwner` (`copyId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`copyId`, `memberId`), FOREIGN KEY(`copyId`) REFERENCES `Copy`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // The primary key leads with copyId, so it already serves lookups by copy. This index
        // serves the other direction, by member, including the check SQLite runs when a Member row
        // is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_CopyOwner_memberId` ON `CopyOwner` (`memberId`)")
        // Member has no outgoing references. CopyOwner, ReadingEvent, WishItemMember, NoteEntry
        // and DeviceClaim point at it with NO ACTION, and Activity points at it with SET NULL.
        // Deleting a member therefore fails while any of those five tables still names it.
        // Activity rows survive with memberId NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Member` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Both references use NO ACTION. A reading event therefore blocks deletion of its Member
        // and of its Work until the event itself is removed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ReadingEvent` (`id` TEXT NOT NULL, `memberId` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `startedAt` INTEGER, `endedAt` INTEGER, `ratingQuarters` INTEGER, `format` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // The composite index serves lookups by memberId alone or by memberId with workId. A
        // separate workId index follows because a lookup by workId alone cannot use an index whose
        // leading column is memberId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ReadingEvent_memberId_workId` ON `ReadingEvent` (`memberId`, `workId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ReadingEvent_workId` ON `ReadingEvent` (`workId`)")
        // parentSeriesId refers back to Series itself. With SET NULL, deleting a parent series
        // makes its direct children top-level instead of deleting them. Deeper descendants keep
        // their own parent links.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Series` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedKey` TEXT NOT NULL, `hardcoverSeriesId` INTEGER, `parentSeriesId` TEXT, `totalVolumes` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`parentSeriesId`) REFERENCES `Series`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Series_normalizedKey` ON `Series` (`normalizedKey`)")
        // Unique, yet NULLs do not collide, so any number of series may lack hardcoverSeriesId
        // while two may not share the same value. The normalizedKey index above is not unique, so
        // equal keys are allowed there.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Series_hardcoverSeriesId` ON `Series` (`hardcoverSeriesId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Series_parentSeriesId` ON `Series` (`parentSeriesId`)")
        // Links works to series, and both sides cascade: deleting either the Work or the Series
        // removes the link row. position is REAL and nullable, so a work can sit at 1.5 or have no
        // position at all.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkSeries` (`workId` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `position` REAL, PRIMARY KEY(`workId`, `seriesId`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`seriesId`) REFERENCES `Series`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The primary key leads with workId. This index serves lookups of a series' works and the
        // cascade that runs when a Series row is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSeries_seriesId` ON `WorkSeries` (`seriesId`)")
        // ImportRun has no outgoing references. ImportRow and ImportTag both cascade from it, so
        // deleting a run removes all its rows and tags in the same statement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportRun` (`id` TEXT NOT NULL, `fileName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT, `readFlagChoice` TEXT NOT NULL, `readFlagMemberId` TEXT, PRIMARY KEY(`id`))")
        // importKey alone is the primary key, not runId plus position. The same importKey
        // therefore cannot appear under two runs; a second insert fails unless it replaces the
        // row. copyId has no foreign key, so it may name a Copy that no longer exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportRow` (`importKey` TEXT NOT NULL, `runId` TEXT NOT NULL, `position` INTEGER NOT NULL, `raw` TEXT NOT NULL, `status` TEXT NOT NULL, `confidence` TEXT, `match` TEXT, `attempts` INTEGER NOT NULL, `ownerIds` TEXT, `copyId` TEXT, PRIMARY KEY(`importKey`), FOREIGN KEY(`runId`) REFERENCES `ImportRun`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves lookups of one run's rows, optionally narrowed by status, as well as the cascade
        // check when an ImportRun is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ImportRow_runId_status` ON `ImportRow` (`runId`, `status`)")
        // Keyed by run and tag, so each tag appears once per run. memberId carries no foreign key
        // here, unlike the member columns of CopyOwner or NoteEntry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportTag` (`runId` TEXT NOT NULL, `tag` TEXT NOT NULL, `meaning` TEXT NOT NULL, `memberId` TEXT, `status` TEXT, PRIMARY KEY(`runId`, `tag`), FOREIGN KEY(`runId`) REFERENCES `ImportRun`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // WishItem cascades from Work. Deleting a Work drops its wish item, and WishItemMember's
        // own cascade then drops that item's member links.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WishItem` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sourceUrl` TEXT, `format` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique on workId, so a work has at most one wish item. Inserting a second one for the
        // same work fails with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_WishItem_workId` ON `WishItem` (`workId`)")
        // Cascades from WishItem but not from Member. Deleting the wish item clears its links,
        // while deleting a member who is still linked to a wish item is refused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WishItemMember` (`wishItemId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`wishItemId`, `memberId`), FOREIGN KEY(`wishItemId`) REFERENCES `WishItem`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WishItemMember_memberId` ON `WishItemMember` (`memberId`)")
        // name compares case-insensitively under NOCASE, which folds only ASCII letters. The
        // unique index just below uses that collation, so shelves named Fiction and fiction cannot
        // both exist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Shelf` (`id` TEXT NOT NULL, `name` TEXT NOT NULL COLLATE NOCASE, `position` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Shelf_name` ON `Shelf` (`name`)")
        // Loan cascades from Copy, so deleting a copy deletes its whole loan history. dueOn,
        // returnedOn and note are optional, while direction, person and lentOn are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Loan` (`id` TEXT NOT NULL, `copyId` TEXT NOT NULL, `direction` TEXT NOT NULL, `person` TEXT NOT NULL, `lentOn` INTEGER NOT NULL, `dueOn` INTEGER, `returnedOn` INTEGER, `note` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`copyId`) REFERENCES `Copy`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The leading copyId column serves every lookup by copy. Adding returnedOn lets a search
        // for a copy's loans with a given returnedOn, including IS NULL, stay inside the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Loan_copyId_returnedOn` ON `Loan` (`copyId`, `returnedOn`)")
        // External-content FTS4 table: content=`Work` means it stores only the search index and
        // reads title, authors and both ISBNs from Work by rowid. The unicode61 tokenizer folds
        // case, and remove_diacritics=2 strips accents, so a search for cafe finds café.
        // onValidateSchema compares this exact text, so both copies must stay identical.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `WorkFts` USING FTS4(`title` TEXT NOT NULL, `authors` TEXT NOT NULL, `isbn13` TEXT, `isbn10` TEXT, tokenize=unicode61 `remove_diacritics=2`, content=`Work`)")
        // These two BEFORE triggers remove a Work row's index entry while its old values are still
        // readable. An external-content FTS4 table needs those old values to delete the right
        // terms, so doing this after the change would leave stale terms. docid equals Work's
        // rowid.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_UPDATE BEFORE UPDATE ON `Work` BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_DELETE BEFORE DELETE ON `Work` BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END")
        // The two AFTER triggers add the new values under the same rowid. Editing the title of the
        // Work with rowid 7 runs a delete of docid 7 before the update and an insert of docid 7
        // after it, leaving one fresh entry. onPostMigrate repeats all four trigger statements,
        // and both copies must match.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_UPDATE AFTER UPDATE ON `Work` BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_INSERT AFTER INSERT ON `Work` BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END")
        // The key has three columns, so one label may come from several sources for the same work,
        // but each source lists it only once. Rows vanish together with their Work.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkLabel` (`workId` TEXT NOT NULL, `source` TEXT NOT NULL, `label` TEXT NOT NULL, `weight` INTEGER NOT NULL, PRIMARY KEY(`workId`, `source`, `label`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The key is work plus genre, so a genre is stored once per work even when two sources
        // report it. source, rank and rawLabel describe the one kept row. The genre index serves
        // lookups of all works in a genre.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkGenre` (`workId` TEXT NOT NULL, `genre` TEXT NOT NULL, `source` TEXT NOT NULL, `rank` INTEGER NOT NULL, `rawLabel` TEXT, PRIMARY KEY(`workId`, `genre`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkGenre_genre` ON `WorkGenre` (`genre`)")
        // Tags are unique by key, not by name. Two tags with different names but the same key
        // cannot coexist, while equal names with different keys can.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `key` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Tag_key` ON `Tag` (`key`)")
        // Cascades from both sides: deleting a Tag removes it from every work, and deleting a Work
        // removes its tag links. tagId gets its own index because the primary key leads with
        // workId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkTag` (`workId` TEXT NOT NULL, `tagId` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`workId`, `tagId`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagId`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkTag_tagId` ON `WorkTag` (`tagId`)")
        // As with Shelf, name uses NOCASE with a unique index, so collection names must differ
        // beyond ASCII letter case.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Collection` (`id` TEXT NOT NULL, `name` TEXT NOT NULL COLLATE NOCASE, `position` INTEGER NOT NULL, `publisher` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Collection_name` ON `Collection` (`name`)")
        // One entry per collection and work. The required position orders works inside a
        // collection. Deleting either the collection or the work removes the entry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CollectionItem` (`collectionId` TEXT NOT NULL, `workId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `workId`), FOREIGN KEY(`collectionId`) REFERENCES `Collection`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The key leads with collectionId, so this index serves lookups of the collections a work
        // belongs to and the cascade when a Work is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_CollectionItem_workId` ON `CollectionItem` (`workId`)")
        // Notes cascade from Work but block deletion of their Member. The workId, createdAt index
        // lets one work's notes be read in creation order without a separate sort.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `NoteEntry` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `memberId` TEXT NOT NULL, `text` TEXT NOT NULL, `visibility` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_NoteEntry_workId_createdAt` ON `NoteEntry` (`workId`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_NoteEntry_memberId` ON `NoteEntry` (`memberId`)")
        // Both references are optional. Deleting a Work deletes its activity rows. Deleting a
        // Member keeps them and sets memberId to NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Activity` (`id` TEXT NOT NULL, `at` INTEGER NOT NULL, `kind` TEXT NOT NULL, `memberId` TEXT, `workId` TEXT, `detail` TEXT, `source` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_at` ON `Activity` (`at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_workId` ON `Activity` (`workId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_memberId` ON `Activity` (`memberId`)")
        // deviceId alone is the key, so each device maps to one member, and claiming a device
        // again needs an update or a replace. A member with any claim cannot be deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DeviceClaim` (`deviceId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`deviceId`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Serves lookups of a member's devices and the check SQLite runs when a Member row is
        // deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_DeviceClaim_memberId` ON `DeviceClaim` (`memberId`)")
        // This table and WorkMerge below hold loserId and winnerId pairs with no foreign keys, so
        // rows stay valid after either row is deleted. The whole pair is the key, so one loserId
        // may appear with several winnerId values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `MemberMerge` (`loserId` TEXT NOT NULL, `winnerId` TEXT NOT NULL, PRIMARY KEY(`loserId`, `winnerId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkMerge` (`loserId` TEXT NOT NULL, `winnerId` TEXT NOT NULL, PRIMARY KEY(`loserId`, `winnerId`))")
        // Keyed by k alone, so a second insert with the same k fails unless it replaces the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncState` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))")
        // SyncDirty and SyncClock both use the three-column text key tbl, rowKey, field, so each
        // combination appears once per table. SyncClock adds one required text value per key.
        // Neither table declares foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncDirty` (`tbl` TEXT NOT NULL, `rowKey` TEXT NOT NULL, `field` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rowKey`, `field`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncClock` (`tbl` TEXT NOT NULL, `rowKey` TEXT NOT NULL, `field` TEXT NOT NULL, `hlc` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rowKey`, `field`))")
        // AUTOINCREMENT makes seq strictly increasing and never reused, even after the highest
        // rows are deleted, so ordering by seq gives insertion order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncOutbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `opId` TEXT NOT NULL, `json` TEXT NOT NULL)")
        // One winner per id, with no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncAlias` (`id` TEXT NOT NULL, `winner` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table. It is absent from the table lists elsewhere in this class,
        // so dropAllTables, clearAllTables and validation all leave it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row and overwrites its hash. The value
        // must equal the first hash given to the delegate, or the next open treats the schema as
        // changed.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e05a27575bf519c732fc58d1641924a4')")
      }

      // Room calls this when it rebuilds the database destructively. Every table from
      // createAllTables is dropped except room_master_table. SQLite drops a table's indexes and
      // triggers along with it, so the WorkFts sync triggers go with Work.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `BoxSet`")
        connection.execSQL("DROP TABLE IF EXISTS `Work`")
        connection.execSQL("DROP TABLE IF EXISTS `Copy`")
        connection.execSQL("DROP TABLE IF EXISTS `CopyOwner`")
        connection.execSQL("DROP TABLE IF EXISTS `Member`")
        connection.execSQL("DROP TABLE IF EXISTS `ReadingEvent`")
        connection.execSQL("DROP TABLE IF EXISTS `Series`")
        connection.execSQL("DROP TABLE IF EXISTS `WorkSeries`")
        connection.execSQL("DROP TABLE IF EXISTS `ImportRun`")
        connection.execSQL("DROP TABLE IF EXISTS `ImportRow`")
        connection.execSQL("DROP TABLE IF EXISTS `ImportTag`")
        connection.execSQL("DROP TABLE IF EXISTS `WishItem`")
        connection.execSQL("DROP TABLE IF EXISTS `WishItemMember`")
        connection.execSQL("DROP TABLE IF EXISTS `Shelf`")
        connection.execSQL("DROP TABLE IF EXISTS `Loan`")
        // Dropping the FTS4 virtual table also removes its internal shadow tables. Work was
        // dropped earlier, which already took its sync triggers away.
        connection.execSQL("DROP TABLE IF EXISTS `WorkFts`")
        connection.execSQL("DROP TABLE IF EXISTS `WorkLabel`")
        connection.execSQL("DROP TABLE IF EXISTS `WorkGenre`")
        connection.execSQL("DROP TABLE IF EXISTS `Tag`")
        connection.execSQL("DROP TABLE IF EXISTS `WorkTag`")
        connection.execSQL("DROP TABLE IF EXISTS `Collection`")
        connection.execSQL("DROP TABLE IF EXISTS `CollectionItem`")
        connection.execSQL("DROP TABLE IF EXISTS `NoteEntry`")
        connection.execSQL("DROP TABLE IF EXISTS `Activity`")
        connection.execSQL("DROP TABLE IF EXISTS `DeviceClaim`")
        connection.execSQL("DROP TABLE IF EXISTS `MemberMerge`")
        connection.execSQL("DROP TABLE IF EXISTS `WorkMerge`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncState`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncDirty`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncClock`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncOutbox`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncAlias`")
      }

      // Runs each time Room opens the database, after any creation or migration.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Lets Room's invalidation tracker set up its bookkeeping on this connection. After that,
        // writes to the tables named in createInvalidationTracker can notify observing queries.
        internalInitInvalidationTracker(connection)
      }

      // Room calls this before migrations run. It drops Room's FTS content-sync triggers, so
      // migration steps that rewrite Work do not fire them against a WorkFts table that may be
      // absent or changing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Recreates the four triggers that onPreMigrate removed, using the same statements as
      // createAllTables. Changes made to Work rows during the migration steps ran without these
      // triggers.
      public override fun onPostMigrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_UPDATE BEFORE UPDATE ON `Work` BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_DELETE BEFORE DELETE ON `Work` BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_UPDATE AFTER UPDATE ON `Work` BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_INSERT AFTER INSERT ON `Work` BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END")
      }

      // Compares each table's expected shape with what the open database holds, in a fixed order,
      // and returns at the first mismatch. Only when all 32 tables match does it return success.
      // Room runs it after migrations, so a step that misses a column, index or foreign key is
      // caught here instead of in a later query.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsBoxSet: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are: name, declared type, NOT NULL flag, and position in the primary
        // key (0 means not part of it; 1 and up give the order within a composite key). Then come
        // the default value as SQL text or null, and the origin marker.
        _columnsBoxSet.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBoxSet.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBoxSet.put("isbn", TableInfo.Column("isbn", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBoxSet.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBoxSet.put("coverHash", TableInfo.Column("coverHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBoxSet.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBoxSet: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBoxSet: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBoxSet: TableInfo = TableInfo("BoxSet", _columnsBoxSet, _foreignKeysBoxSet,
            _indicesBoxSet)
        // read queries the live file's column, foreign-key and index details for BoxSet. The
        // comparison is therefore against what is actually on disk.
        val _existingBoxSet: TableInfo = read(connection, "BoxSet")
        // A difference in columns, foreign keys or indexes fails the check. The first failing
        // table ends validation, so later tables are not reported in the same run.
        if (!_infoBoxSet.equals(_existingBoxSet)) {
          // The message prints the expected and found descriptions one after the other. The
          // difference between the two blocks shows what the database lacks or has extra.
          return ValidationResult(false,
              "BoxSet(nl.zalvoto.spinebound.shared.BoxSet).\n Expected:\n${_infoBoxSet}\n Found:\n${_existingBoxSet}")
        }
        val _columnsWork: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWork.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("isbn10", TableInfo.Column("isbn10", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("isbn13", TableInfo.Column("isbn13", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("openLibraryId", TableInfo.Column("openLibraryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("googleBooksId", TableInfo.Column("googleBooksId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("coverHash", TableInfo.Column("coverHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("year", TableInfo.Column("year", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("publisher", TableInfo.Column("publisher", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("language", TableInfo.Column("language", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as the SQL text from the CREATE statement, here an unquoted 0. A
        // migration that adds this column with a different DEFAULT, or with none, fails validation
        // even if the stored data is the same.
        _columnsWork.put("genresByUser", TableInfo.Column("genresByUser", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("tagsByUser", TableInfo.Column("tagsByUser", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("labelsCheckedAt", TableInfo.Column("labelsCheckedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("descriptionCheckedAt", TableInfo.Column("descriptionCheckedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("pageCount", TableInfo.Column("pageCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("format", TableInfo.Column("format", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("editionCheckedAt", TableInfo.Column("editionCheckedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("originalTitle", TableInfo.Column("originalTitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("seriesDismissed", TableInfo.Column("seriesDismissed", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWork.put("needsDetails", TableInfo.Column("needsDetails", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWork: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWork: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are: name, unique flag, column list and per-column order. The name is
        // compared too, so an equivalent index created under another name does not match.
        _indicesWork.add(TableInfo.Index("index_Work_isbn13", true, listOf("isbn13"),
            listOf("ASC")))
        val _infoWork: TableInfo = TableInfo("Work", _columnsWork, _foreignKeysWork, _indicesWork)
        val _existingWork: TableInfo = read(connection, "Work")
        if (!_infoWork.equals(_existingWork)) {
          return ValidationResult(false,
              "Work(nl.zalvoto.spinebound.shared.Work).\n Expected:\n${_infoWork}\n Found:\n${_existingWork}")
        }
        val _columnsCopy: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCopy.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("workId", TableInfo.Column("workId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchasedFrom", TableInfo.Column("purchasedFrom", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchasePriceCents", TableInfo.Column("purchasePriceCents", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchaseCurrency", TableInfo.Column("purchaseCurrency", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("purchasedAt", TableInfo.Column("purchasedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("shelfId", TableInfo.Column("shelfId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("removedReason", TableInfo.Column("removedReason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("removedNote", TableInfo.Column("removedNote", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("removedAt", TableInfo.Column("removedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is compared with its quotes, 'PAPERBACK' exactly as written in the CREATE
        // statement, not as the bare word.
        _columnsCopy.put("format", TableInfo.Column("format", "TEXT", true, 0, "'PAPERBACK'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("platform", TableInfo.Column("platform", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("boxSetId", TableInfo.Column("boxSetId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("shelfPos", TableInfo.Column("shelfPos", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("isbn13", TableInfo.Column("isbn13", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("isbn10", TableInfo.Column("isbn10", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("publisher", TableInfo.Column("publisher", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopy.put("coverHash", TableInfo.Column("coverHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCopy: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are: referenced table, ON DELETE action, ON UPDATE action, child
        // columns and parent columns. Here the delete action comes before the update action, the
        // reverse of the CREATE text.
        _foreignKeysCopy.add(TableInfo.ForeignKey("Work", "NO ACTION", "NO ACTION",
            listOf("workId"), listOf("id")))
        _foreignKeysCopy.add(TableInfo.ForeignKey("Shelf", "SET NULL", "NO ACTION",
            listOf("shelfId"), listOf("id")))
        _foreignKeysCopy.add(TableInfo.ForeignKey("BoxSet", "SET NULL", "NO ACTION",
            listOf("boxSetId"), listOf("id")))
        val _indicesCopy: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCopy.add(TableInfo.Index("index_Copy_workId", false, listOf("workId"),
            listOf("ASC")))
        _indicesCopy.add(TableInfo.Index("index_Copy_shelfId", false, listOf("shelfId"),
            listOf("ASC")))
        _indicesCopy.add(TableInfo.Index("index_Copy_boxSetId", false, listOf("boxSetId"),
            listOf("ASC")))
        val _infoCopy: TableInfo = TableInfo("Copy", _columnsCopy, _foreignKeysCopy, _indicesCopy)
        val _existingCopy: TableInfo = read(connection, "Copy")
        if (!_infoCopy.equals(_existingCopy)) {
          return ValidationResult(false,
              "Copy(nl.zalvoto.spinebound.shared.Copy).\n Expected:\n${_infoCopy}\n Found:\n${_existingCopy}")
        }
        val _columnsCopyOwner: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // copyId and memberId have key positions 1 and 2, matching PRIMARY KEY(copyId, memberId).
        // Reversing that order in the CREATE statement changes both positions and fails
        // validation.
        _columnsCopyOwner.put("copyId", TableInfo.Column("copyId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopyOwner.put("memberId", TableInfo.Column("memberId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCopyOwner: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCopyOwner.add(TableInfo.ForeignKey("Copy", "CASCADE", "NO ACTION",
            listOf("copyId"), listOf("id")))
        _foreignKeysCopyOwner.add(TableInfo.ForeignKey("Member", "NO ACTION", "NO ACTION",
            listOf("memberId"), listOf("id")))
        val _indicesCopyOwner: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCopyOwner.add(TableInfo.Index("index_CopyOwner_memberId", false, listOf("memberId"),
            listOf("ASC")))
        val _infoCopyOwner: TableInfo = TableInfo("CopyOwner", _columnsCopyOwner,
            _foreignKeysCopyOwner, _indicesCopyOwner)
        val _existingCopyOwner: TableInfo = read(connection, "CopyOwner")
        if (!_infoCopyOwner.equals(_existingCopyOwner)) {
          return ValidationResult(false,
              "CopyOwner(nl.zalvoto.spinebound.shared.CopyOwner).\n Expected:\n${_infoCopyOwner}\n Found:\n${_existingCopyOwner}")
        }
        val _columnsMember: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMember.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMember.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMember.put("color", TableInfo.Column("color", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMember: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMember: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMember: TableInfo = TableInfo("Member", _columnsMember, _foreignKeysMember,
            _indicesMember)
        val _existingMember: TableInfo = read(connection, "Member")
        if (!_infoMember.equals(_existingMember)) {
          return ValidationResult(false,
              "Member(nl.zalvoto.spinebound.shared.Member).\n Expected:\n${_infoMember}\n Found:\n${_existingMember}")
        }
        val _columnsReadingEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadingEvent.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("memberId", TableInfo.Column("memberId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("workId", TableInfo.Column("workId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("startedAt", TableInfo.Column("startedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("ratingQuarters", TableInfo.Column("ratingQuarters", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingEvent.put("format", TableInfo.Column("format", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadingEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysReadingEvent.add(TableInfo.ForeignKey("Member", "NO ACTION", "NO ACTION",
            listOf("memberId"), listOf("id")))
        _foreignKeysReadingEvent.add(TableInfo.ForeignKey("Work", "NO ACTION", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesReadingEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReadingEvent.add(TableInfo.Index("index_ReadingEvent_memberId_workId", false,
            listOf("memberId", "workId"), listOf("ASC", "ASC")))
        _indicesReadingEvent.add(TableInfo.Index("index_ReadingEvent_workId", false,
            listOf("workId"), listOf("ASC")))
        val _infoReadingEvent: TableInfo = TableInfo("ReadingEvent", _columnsReadingEvent,
            _foreignKeysReadingEvent, _indicesReadingEvent)
        val _existingReadingEvent: TableInfo = read(connection, "ReadingEvent")
        if (!_infoReadingEvent.equals(_existingReadingEvent)) {
          return ValidationResult(false,
              "ReadingEvent(nl.zalvoto.spinebound.shared.ReadingEvent).\n Expected:\n${_infoReadingEvent}\n Found:\n${_existingReadingEvent}")
        }
        val _columnsSeries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("normalizedKey", TableInfo.Column("normalizedKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("hardcoverSeriesId", TableInfo.Column("hardcoverSeriesId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("parentSeriesId", TableInfo.Column("parentSeriesId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("totalVolumes", TableInfo.Column("totalVolumes", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The self-reference from Series to Series is checked like any other foreign key, and its
        // SET NULL on delete must match exactly.
        _foreignKeysSeries.add(TableInfo.ForeignKey("Series", "SET NULL", "NO ACTION",
            listOf("parentSeriesId"), listOf("id")))
        val _indicesSeries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSeries.add(TableInfo.Index("index_Series_normalizedKey", false,
            listOf("normalizedKey"), listOf("ASC")))
        _indicesSeries.add(TableInfo.Index("index_Series_hardcoverSeriesId", true,
            listOf("hardcoverSeriesId"), listOf("ASC")))
        _indicesSeries.add(TableInfo.Index("index_Series_parentSeriesId", false,
            listOf("parentSeriesId"), listOf("ASC")))
        val _infoSeries: TableInfo = TableInfo("Series", _columnsSeries, _foreignKeysSeries,
            _indicesSeries)
        val _existingSeries: TableInfo = read(connection, "Series")
        if (!_infoSeries.equals(_existingSeries)) {
          return ValidationResult(false,
              "Series(nl.zalvoto.spinebound.shared.Series).\n Expected:\n${_infoSeries}\n Found:\n${_existingSeries}")
        }
        val _columnsWorkSeries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkSeries.put("workId", TableInfo.Column("workId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSeries.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSeries.put("position", TableInfo.Column("position", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkSeries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkSeries.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        _foreignKeysWorkSeries.add(TableInfo.ForeignKey("Series", "CASCADE", "NO ACTION",
            listOf("seriesId"), listOf("id")))
        val _indicesWorkSeries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkSeries.add(TableInfo.Index("index_WorkSeries_seriesId", false,
            listOf("seriesId"), listOf("ASC")))
        val _infoWorkSeries: TableInfo = TableInfo("WorkSeries", _columnsWorkSeries,
            _foreignKeysWorkSeries, _indicesWorkSeries)
        val _existingWorkSeries: TableInfo = read(connection, "WorkSeries")
        if (!_infoWorkSeries.equals(_existingWorkSeries)) {
          return ValidationResult(false,
              "WorkSeries(nl.zalvoto.spinebound.shared.WorkSeries).\n Expected:\n${_infoWorkSeries}\n Found:\n${_existingWorkSeries}")
        }
        val _columnsImportRun: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImportRun.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("message", TableInfo.Column("message", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("readFlagChoice", TableInfo.Column("readFlagChoice", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRun.put("readFlagMemberId", TableInfo.Column("readFlagMemberId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportRun: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImportRun: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImportRun: TableInfo = TableInfo("ImportRun", _columnsImportRun,
            _foreignKeysImportRun, _indicesImportRun)
        val _existingImportRun: TableInfo = read(connection, "ImportRun")
        if (!_infoImportRun.equals(_existingImportRun)) {
          return ValidationResult(false,
              "ImportRun(nl.zalvoto.spinebound.shared.ImportRun).\n Expected:\n${_infoImportRun}\n Found:\n${_existingImportRun}")
        }
        val _columnsImportRow: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImportRow.put("importKey", TableInfo.Column("importKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("raw", TableInfo.Column("raw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("confidence", TableInfo.Column("confidence", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("match", TableInfo.Column("match", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("ownerIds", TableInfo.Column("ownerIds", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportRow.put("copyId", TableInfo.Column("copyId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportRow: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysImportRow.add(TableInfo.ForeignKey("ImportRun", "CASCADE", "NO ACTION",
            listOf("runId"), listOf("id")))
        val _indicesImportRow: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesImportRow.add(TableInfo.Index("index_ImportRow_runId_status", false,
            listOf("runId", "status"), listOf("ASC", "ASC")))
        val _infoImportRow: TableInfo = TableInfo("ImportRow", _columnsImportRow,
            _foreignKeysImportRow, _indicesImportRow)
        val _existingImportRow: TableInfo = read(connection, "ImportRow")
        if (!_infoImportRow.equals(_existingImportRow)) {
          return ValidationResult(false,
              "ImportRow(nl.zalvoto.spinebound.shared.ImportRow).\n Expected:\n${_infoImportRow}\n Found:\n${_existingImportRow}")
        }
        val _columnsImportTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImportTag.put("runId", TableInfo.Column("runId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTag.put("tag", TableInfo.Column("tag", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTag.put("meaning", TableInfo.Column("meaning", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTag.put("memberId", TableInfo.Column("memberId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportTag.put("status", TableInfo.Column("status", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysImportTag.add(TableInfo.ForeignKey("ImportRun", "CASCADE", "NO ACTION",
            listOf("runId"), listOf("id")))
        val _indicesImportTag: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImportTag: TableInfo = TableInfo("ImportTag", _columnsImportTag,
            _foreignKeysImportTag, _indicesImportTag)
        val _existingImportTag: TableInfo = read(connection, "ImportTag")
        if (!_infoImportTag.equals(_existingImportTag)) {
          return ValidationResult(false,
              "ImportTag(nl.zalvoto.spinebound.shared.ImportTag).\n Expected:\n${_infoImportTag}\n Found:\n${_existingImportTag}")
        }
        val _columnsWishItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWishItem.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWishItem.put("workId", TableInfo.Column("workId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWishItem.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWishItem.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWishItem.put("format", TableInfo.Column("format", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWishItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWishItem.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesWishItem: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWishItem.add(TableInfo.Index("index_WishItem_workId", true, listOf("workId"),
            listOf("ASC")))
        val _infoWishItem: TableInfo = TableInfo("WishItem", _columnsWishItem,
            _foreignKeysWishItem, _indicesWishItem)
        val _existingWishItem: TableInfo = read(connection, "WishItem")
        if (!_infoWishItem.equals(_existingWishItem)) {
          return ValidationResult(false,
              "WishItem(nl.zalvoto.spinebound.shared.WishItem).\n Expected:\n${_infoWishItem}\n Found:\n${_existingWishItem}")
        }
        val _columnsWishItemMember: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWishItemMember.put("wishItemId", TableInfo.Column("wishItemId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWishItemMember.put("memberId", TableInfo.Column("memberId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWishItemMember: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWishItemMember.add(TableInfo.ForeignKey("WishItem", "CASCADE", "NO ACTION",
            listOf("wishItemId"), listOf("id")))
        _foreignKeysWishItemMember.add(TableInfo.ForeignKey("Member", "NO ACTION", "NO ACTION",
            listOf("memberId"), listOf("id")))
        val _indicesWishItemMember: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWishItemMember.add(TableInfo.Index("index_WishItemMember_memberId", false,
            listOf("memberId"), listOf("ASC")))
        val _infoWishItemMember: TableInfo = TableInfo("WishItemMember", _columnsWishItemMember,
            _foreignKeysWishItemMember, _indicesWishItemMember)
        val _existingWishItemMember: TableInfo = read(connection, "WishItemMember")
        if (!_infoWishItemMember.equals(_existingWishItemMember)) {
          return ValidationResult(false,
              "WishItemMember(nl.zalvoto.spinebound.shared.WishItemMember).\n Expected:\n${_infoWishItemMember}\n Found:\n${_existingWishItemMember}")
        }
        val _columnsShelf: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShelf.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The Column entry has no collation argument. The NOCASE rule on Shelf.name therefore
        // lives only in the CREATE statement in createAllTables, and a migration that rebuilds
        // Shelf must restate it there itself.
        _columnsShelf.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShelf.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShelf: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShelf: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesShelf.add(TableInfo.Index("index_Shelf_name", true, listOf("name"),
            listOf("ASC")))
        val _infoShelf: TableInfo = TableInfo("Shelf", _columnsShelf, _foreignKeysShelf,
            _indicesShelf)
        val _existingShelf: TableInfo = read(connection, "Shelf")
        if (!_infoShelf.equals(_existingShelf)) {
          return ValidationResult(false,
              "Shelf(nl.zalvoto.spinebound.shared.Shelf).\n Expected:\n${_infoShelf}\n Found:\n${_existingShelf}")
        }
        val _columnsLoan: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoan.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("copyId", TableInfo.Column("copyId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("person", TableInfo.Column("person", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("lentOn", TableInfo.Column("lentOn", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("dueOn", TableInfo.Column("dueOn", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("returnedOn", TableInfo.Column("returnedOn", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoan.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoan: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLoan.add(TableInfo.ForeignKey("Copy", "CASCADE", "NO ACTION",
            listOf("copyId"), listOf("id")))
        val _indicesLoan: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLoan.add(TableInfo.Index("index_Loan_copyId_returnedOn", false,
            listOf("copyId", "returnedOn"), listOf("ASC", "ASC")))
        val _infoLoan: TableInfo = TableInfo("Loan", _columnsLoan, _foreignKeysLoan, _indicesLoan)
        val _existingLoan: TableInfo = read(connection, "Loan")
        if (!_infoLoan.equals(_existingLoan)) {
          return ValidationResult(false,
              "Loan(nl.zalvoto.spinebound.shared.Loan).\n Expected:\n${_infoLoan}\n Found:\n${_existingLoan}")
        }
        // FTS tables are checked differently: only the column names, as a set, plus the CREATE
        // statement below.
        val _columnsWorkFts: MutableSet<String> = mutableSetOf()
        _columnsWorkFts.add("title")
        _columnsWorkFts.add("authors")
        _columnsWorkFts.add("isbn13")
        _columnsWorkFts.add("isbn10")
        // FtsTableInfo keeps this CREATE text and compares its options with those read back from
        // the file. A change to the tokenizer, remove_diacritics or the content table fails here.
        val _infoWorkFts: FtsTableInfo = FtsTableInfo("WorkFts", _columnsWorkFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `WorkFts` USING FTS4(`title` TEXT NOT NULL, `authors` TEXT NOT NULL, `isbn13` TEXT, `isbn10` TEXT, tokenize=unicode61 `remove_diacritics=2`, content=`Work`)")
        // Reads the virtual table's columns and its stored CREATE statement from the open
        // database.
        val _existingWorkFts: FtsTableInfo = FtsTableInfo.read(connection, "WorkFts")
        if (!_infoWorkFts.equals(_existingWorkFts)) {
          return ValidationResult(false,
              "WorkFts(nl.zalvoto.spinebound.shared.WorkFts).\n Expected:\n${_infoWorkFts}\n Found:\n${_existingWorkFts}")
        }
        val _columnsWorkLabel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkLabel.put("workId", TableInfo.Column("workId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkLabel.put("source", TableInfo.Column("source", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        // WorkLabel's key has three parts, with positions 1 to 3 in the order workId, source,
        // label.
        _columnsWorkLabel.put("label", TableInfo.Column("label", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkLabel.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkLabel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkLabel.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesWorkLabel: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkLabel: TableInfo = TableInfo("WorkLabel", _columnsWorkLabel,
            _foreignKeysWorkLabel, _indicesWorkLabel)
        val _existingWorkLabel: TableInfo = read(connection, "WorkLabel")
        if (!_infoWorkLabel.equals(_existingWorkLabel)) {
          return ValidationResult(false,
              "WorkLabel(nl.zalvoto.spinebound.shared.WorkLabel).\n Expected:\n${_infoWorkLabel}\n Found:\n${_existingWorkLabel}")
        }
        val _columnsWorkGenre: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkGenre.put("workId", TableInfo.Column("workId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkGenre.put("genre", TableInfo.Column("genre", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkGenre.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkGenre.put("rank", TableInfo.Column("rank", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkGenre.put("rawLabel", TableInfo.Column("rawLabel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkGenre: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkGenre.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesWorkGenre: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkGenre.add(TableInfo.Index("index_WorkGenre_genre", false, listOf("genre"),
            listOf("ASC")))
        val _infoWorkGenre: TableInfo = TableInfo("WorkGenre", _columnsWorkGenre,
            _foreignKeysWorkGenre, _indicesWorkGenre)
        val _existingWorkGenre: TableInfo = read(connection, "WorkGenre")
        if (!_infoWorkGenre.equals(_existingWorkGenre)) {
          return ValidationResult(false,
              "WorkGenre(nl.zalvoto.spinebound.shared.WorkGenre).\n Expected:\n${_infoWorkGenre}\n Found:\n${_existingWorkGenre}")
        }
        val _columnsTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTag.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTag.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTag.put("key", TableInfo.Column("key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTag: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTag.add(TableInfo.Index("index_Tag_key", true, listOf("key"), listOf("ASC")))
        val _infoTag: TableInfo = TableInfo("Tag", _columnsTag, _foreignKeysTag, _indicesTag)
        val _existingTag: TableInfo = read(connection, "Tag")
        if (!_infoTag.equals(_existingTag)) {
          return ValidationResult(false,
              "Tag(nl.zalvoto.spinebound.shared.Tag).\n Expected:\n${_infoTag}\n Found:\n${_existingTag}")
        }
        val _columnsWorkTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkTag.put("workId", TableInfo.Column("workId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkTag.put("tagId", TableInfo.Column("tagId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkTag.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkTag.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        _foreignKeysWorkTag.add(TableInfo.ForeignKey("Tag", "CASCADE", "NO ACTION",
            listOf("tagId"), listOf("id")))
        val _indicesWorkTag: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkTag.add(TableInfo.Index("index_WorkTag_tagId", false, listOf("tagId"),
            listOf("ASC")))
        val _infoWorkTag: TableInfo = TableInfo("WorkTag", _columnsWorkTag, _foreignKeysWorkTag,
            _indicesWorkTag)
        val _existingWorkTag: TableInfo = read(connection, "WorkTag")
        if (!_infoWorkTag.equals(_existingWorkTag)) {
          return ValidationResult(false,
              "WorkTag(nl.zalvoto.spinebound.shared.WorkTag).\n Expected:\n${_infoWorkTag}\n Found:\n${_existingWorkTag}")
        }
        val _columnsCollection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCollection.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCollection.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCollection.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCollection.put("publisher", TableInfo.Column("publisher", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCollection: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCollection.add(TableInfo.Index("index_Collection_name", true, listOf("name"),
            listOf("ASC")))
        val _infoCollection: TableInfo = TableInfo("Collection", _columnsCollection,
            _foreignKeysCollection, _indicesCollection)
        val _existingCollection: TableInfo = read(connection, "Collection")
        if (!_infoCollection.equals(_existingCollection)) {
          // The message names BookCollection as the entity behind the Collection table, so a
          // failure here points at BookCollection, not at a class called Collection.
          return ValidationResult(false,
              "Collection(nl.zalvoto.spinebound.shared.BookCollection).\n Expected:\n${_infoCollection}\n Found:\n${_existingCollection}")
        }
        val _columnsCollectionItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCollectionItem.put("collectionId", TableInfo.Column("collectionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionItem.put("workId", TableInfo.Column("workId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionItem.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollectionItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCollectionItem.add(TableInfo.ForeignKey("Collection", "CASCADE", "NO ACTION",
            listOf("collectionId"), listOf("id")))
        _foreignKeysCollectionItem.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesCollectionItem: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCollectionItem.add(TableInfo.Index("index_CollectionItem_workId", false,
            listOf("workId"), listOf("ASC")))
        val _infoCollectionItem: TableInfo = TableInfo("CollectionItem", _columnsCollectionItem,
            _foreignKeysCollectionItem, _indicesCollectionItem)
        val _existingCollectionItem: TableInfo = read(connection, "CollectionItem")
        if (!_infoCollectionItem.equals(_existingCollectionItem)) {
          return ValidationResult(false,
              "CollectionItem(nl.zalvoto.spinebound.shared.CollectionItem).\n Expected:\n${_infoCollectionItem}\n Found:\n${_existingCollectionItem}")
        }
        val _columnsNoteEntry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNoteEntry.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("workId", TableInfo.Column("workId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("memberId", TableInfo.Column("memberId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("visibility", TableInfo.Column("visibility", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteEntry.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoteEntry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysNoteEntry.add(TableInfo.ForeignKey("Member", "NO ACTION", "NO ACTION",
            listOf("memberId"), listOf("id")))
        _foreignKeysNoteEntry.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        val _indicesNoteEntry: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNoteEntry.add(TableInfo.Index("index_NoteEntry_workId_createdAt", false,
            listOf("workId", "createdAt"), listOf("ASC", "ASC")))
        _indicesNoteEntry.add(TableInfo.Index("index_NoteEntry_memberId", false, listOf("memberId"),
            listOf("ASC")))
        val _infoNoteEntry: TableInfo = TableInfo("NoteEntry", _columnsNoteEntry,
            _foreignKeysNoteEntry, _indicesNoteEntry)
        val _existingNoteEntry: TableInfo = read(connection, "NoteEntry")
        if (!_infoNoteEntry.equals(_existingNoteEntry)) {
          return ValidationResult(false,
              "NoteEntry(nl.zalvoto.spinebound.shared.NoteEntry).\n Expected:\n${_infoNoteEntry}\n Found:\n${_existingNoteEntry}")
        }
        val _columnsActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivity.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("memberId", TableInfo.Column("memberId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("workId", TableInfo.Column("workId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysActivity.add(TableInfo.ForeignKey("Work", "CASCADE", "NO ACTION",
            listOf("workId"), listOf("id")))
        _foreignKeysActivity.add(TableInfo.ForeignKey("Member", "SET NULL", "NO ACTION",
            listOf("memberId"), listOf("id")))
        val _indicesActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivity.add(TableInfo.Index("index_Activity_at", false, listOf("at"),
            listOf("ASC")))
        _indicesActivity.add(TableInfo.Index("index_Activity_workId", false, listOf("workId"),
            listOf("ASC")))
        _indicesActivity.add(TableInfo.Index("index_Activity_memberId", false, listOf("memberId"),
            listOf("ASC")))
        val _infoActivity: TableInfo = TableInfo("Activity", _columnsActivity,
            _foreignKeysActivity, _indicesActivity)
        val _existingActivity: TableInfo = read(connection, "Activity")
        if (!_infoActivity.equals(_existingActivity)) {
          return ValidationResult(false,
              "Activity(nl.zalvoto.spinebound.shared.Activity).\n Expected:\n${_infoActivity}\n Found:\n${_existingActivity}")
        }
        val _columnsDeviceClaim: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeviceClaim.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceClaim.put("memberId", TableInfo.Column("memberId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeviceClaim: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDeviceClaim.add(TableInfo.ForeignKey("Member", "NO ACTION", "NO ACTION",
            listOf("memberId"), listOf("id")))
        val _indicesDeviceClaim: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDeviceClaim.add(TableInfo.Index("index_DeviceClaim_memberId", false,
            listOf("memberId"), listOf("ASC")))
        val _infoDeviceClaim: TableInfo = TableInfo("DeviceClaim", _columnsDeviceClaim,
            _foreignKeysDeviceClaim, _indicesDeviceClaim)
        val _existingDeviceClaim: TableInfo = read(connection, "DeviceClaim")
        if (!_infoDeviceClaim.equals(_existingDeviceClaim)) {
          return ValidationResult(false,
              "DeviceClaim(nl.zalvoto.spinebound.shared.DeviceClaim).\n Expected:\n${_infoDeviceClaim}\n Found:\n${_existingDeviceClaim}")
        }
        val _columnsMemberMerge: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemberMerge.put("loserId", TableInfo.Column("loserId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemberMerge.put("winnerId", TableInfo.Column("winnerId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemberMerge: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemberMerge: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemberMerge: TableInfo = TableInfo("MemberMerge", _columnsMemberMerge,
            _foreignKeysMemberMerge, _indicesMemberMerge)
        val _existingMemberMerge: TableInfo = read(connection, "MemberMerge")
        if (!_infoMemberMerge.equals(_existingMemberMerge)) {
          return ValidationResult(false,
              "MemberMerge(nl.zalvoto.spinebound.shared.MemberMerge).\n Expected:\n${_infoMemberMerge}\n Found:\n${_existingMemberMerge}")
        }
        val _columnsWorkMerge: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkMerge.put("loserId", TableInfo.Column("loserId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkMerge.put("winnerId", TableInfo.Column("winnerId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkMerge: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkMerge: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkMerge: TableInfo = TableInfo("WorkMerge", _columnsWorkMerge,
            _foreignKeysWorkMerge, _indicesWorkMerge)
        val _existingWorkMerge: TableInfo = read(connection, "WorkMerge")
        if (!_infoWorkMerge.equals(_existingWorkMerge)) {
          return ValidationResult(false,
              "WorkMerge(nl.zalvoto.spinebound.shared.WorkMerge).\n Expected:\n${_infoWorkMerge}\n Found:\n${_existingWorkMerge}")
        }
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncState.put("k", TableInfo.Column("k", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("v", TableInfo.Column("v", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("SyncState", _columnsSyncState,
            _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "SyncState")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return ValidationResult(false,
              "SyncState(nl.zalvoto.spinebound.shared.SyncState).\n Expected:\n${_infoSyncState}\n Found:\n${_existingSyncState}")
        }
        val _columnsSyncDirty: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncDirty.put("tbl", TableInfo.Column("tbl", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDirty.put("rowKey", TableInfo.Column("rowKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDirty.put("field", TableInfo.Column("field", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncDirty: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncDirty: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncDirty: TableInfo = TableInfo("SyncDirty", _columnsSyncDirty,
            _foreignKeysSyncDirty, _indicesSyncDirty)
        val _existingSyncDirty: TableInfo = read(connection, "SyncDirty")
        if (!_infoSyncDirty.equals(_existingSyncDirty)) {
          return ValidationResult(false,
              "SyncDirty(nl.zalvoto.spinebound.shared.SyncDirty).\n Expected:\n${_infoSyncDirty}\n Found:\n${_existingSyncDirty}")
        }
        val _columnsSyncClock: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncClock.put("tbl", TableInfo.Column("tbl", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncClock.put("rowKey", TableInfo.Column("rowKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncClock.put("field", TableInfo.Column("field", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncClock.put("hlc", TableInfo.Column("hlc", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncClock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncClock: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncClock: TableInfo = TableInfo("SyncClock", _columnsSyncClock,
            _foreignKeysSyncClock, _indicesSyncClock)
        val _existingSyncClock: TableInfo = read(connection, "SyncClock")
        if (!_infoSyncClock.equals(_existingSyncClock)) {
          return ValidationResult(false,
              "SyncClock(nl.zalvoto.spinebound.shared.SyncClock).\n Expected:\n${_infoSyncClock}\n Found:\n${_existingSyncClock}")
        }
        val _columnsSyncOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // seq is checked only as an INTEGER at key position 1. AUTOINCREMENT is not among the
        // compared fields, so only the CREATE statement in createAllTables sets it.
        _columnsSyncOutbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("opId", TableInfo.Column("opId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncOutbox: TableInfo = TableInfo("SyncOutbox", _columnsSyncOutbox,
            _foreignKeysSyncOutbox, _indicesSyncOutbox)
        val _existingSyncOutbox: TableInfo = read(connection, "SyncOutbox")
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return ValidationResult(false,
              "SyncOutbox(nl.zalvoto.spinebound.shared.SyncOutbox).\n Expected:\n${_infoSyncOutbox}\n Found:\n${_existingSyncOutbox}")
        }
        val _columnsSyncAlias: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncAlias.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncAlias.put("winner", TableInfo.Column("winner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncAlias: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncAlias: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncAlias: TableInfo = TableInfo("SyncAlias", _columnsSyncAlias,
            _foreignKeysSyncAlias, _indicesSyncAlias)
        val _existingSyncAlias: TableInfo = read(connection, "SyncAlias")
        if (!_infoSyncAlias.equals(_existingSyncAlias)) {
          return ValidationResult(false,
              "SyncAlias(nl.zalvoto.spinebound.shared.SyncAlias).\n Expected:\n${_infoSyncAlias}\n Found:\n${_existingSyncAlias}")
        }
        // Reached only when every table matched. The null means there is no message.
        return ValidationResult(true, null)
      }

      // Room calls this after creating a new database. It does nothing, so a fresh database holds
      // no rows in any of the 32 tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Tells Room which tables queries may observe. Writes to these tables mark observing queries as
   * stale so that they run again.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Maps WorkFts to its content table Work. A query that reads WorkFts is then also marked stale
    // when Work changes, for example after a title edit fires the sync triggers.
    _shadowTablesMap.put("WorkFts", "Work")
    // The schema defines no database views, so the view map is empty.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // All 32 tables are listed, in creation order. A table left out of this list could not be
    // observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "BoxSet", "Work", "Copy",
        "CopyOwner", "Member", "ReadingEvent", "Series", "WorkSeries", "ImportRun", "ImportRow",
        "ImportTag", "WishItem", "WishItemMember", "Shelf", "Loan", "WorkFts", "WorkLabel",
        "WorkGenre", "Tag", "WorkTag", "Collection", "CollectionItem", "NoteEntry", "Activity",
        "DeviceClaim", "MemberMerge", "WorkMerge", "SyncState", "SyncDirty", "SyncClock",
        "SyncOutbox", "SyncAlias")
  }

  /**
   * Deletes every row from all 32 tables but keeps the schema, unlike dropAllTables.
   */
  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys, so it relaxes their enforcement while
    // clearing. Otherwise NO ACTION links would reject deletes, such as Member while DeviceClaim
    // still names it. Copy and ReadingEvent come ahead of Work; they are the only tables pointing
    // at Work with NO ACTION.
    super.performClear(true, "BoxSet", "Copy", "ReadingEvent", "Work", "CopyOwner", "Member",
        "Series", "WorkSeries", "ImportRun", "ImportRow", "ImportTag", "WishItem", "WishItemMember",
        "Shelf", "Loan", "WorkFts", "WorkLabel", "WorkGenre", "Tag", "WorkTag", "Collection",
        "CollectionItem", "NoteEntry", "Activity", "DeviceClaim", "MemberMerge", "WorkMerge",
        "SyncState", "SyncDirty", "SyncClock", "SyncOutbox", "SyncAlias")
  }

  /**
   * Maps LibraryDao to the converter classes its implementation reports. Room uses this to check
   * that converters passed through the database builder include them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * None of the auto migrations here needs a spec, so the set is empty and no spec instance has to
   * be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      mutableSetOf()

  public override
      /**
       * Returns one migration object per listed version step, and Room chains them to bring an
       * older file up to SCHEMA_VERSION. The specs map is not read, in line with the empty spec
       * set.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Each entry runs between onPreMigrate and onPostMigrate, so the WorkFts sync triggers are
    // absent while these steps run.
    _autoMigrations.add(SpineboundDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_14_15_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_15_16_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_16_17_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_19_20_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_20_21_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_21_22_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_22_23_Impl())
    _autoMigrations.add(SpineboundDatabase_AutoMigration_23_24_Impl())
    return _autoMigrations
  }

  /**
   * Returns the shared LibraryDao_Impl, creating it on the first call. Every later call returns
   * the same instance.
   */
  public override fun dao(): LibraryDao = _libraryDao.value
}
