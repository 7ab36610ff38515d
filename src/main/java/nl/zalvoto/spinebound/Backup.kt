package nl.zalvoto.spinebound

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.room.useReaderConnection
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import nl.zalvoto.spinebound.shared.BackupCounts
import nl.zalvoto.spinebound.shared.BackupManifest
import nl.zalvoto.spinebound.shared.SCHEMA_VERSION
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.libraryCounts
import nl.zalvoto.spinebound.shared.resetSync
import nl.zalvoto.spinebound.shared.schemaVersionOf
import nl.zalvoto.spinebound.shared.snapshotTo
import nl.zalvoto.spinebound.shared.syncWrite
import nl.zalvoto.spinebound.shared.wipe

/**
 * Export/restore of the whole library, covers included.
 *
 * A restore takes two steps: [stage] extracts and migrates a copy into a staging dir, [commit]
 * moves it to a pending dir, and [applyPending] swaps it in place of the live database. That
 * last step is meant to run before anything opens the database.
 */
class Backup(
    private val context: android.content.Context,
    /** Supplies the live database. */
    private val database: () -> SpineboundDatabase,
) {
    /** Uri of a backup waiting to be restored, if any. */
    val incoming = MutableStateFlow<Uri?>(null)

    private val dbFile get() = context.getDatabasePath(DB_NAME)

    private val coversDir get() = File(context.filesDir, "covers")

    private val staging get() = File(context.cacheDir, "restore")

    private val pending get() = File(context.filesDir, "restore-pending")

    /**
     * Writes the backup zip (manifest, database snapshot, covers) to [out] and returns what
     * went in.
     */
    suspend fun export(out: OutputStream): BackupCounts = withContext(Dispatchers.IO) {
        val snapshot = File(context.cacheDir, "backup.db")
        // Drops a snapshot left by an earlier interrupted export.
        snapshot.delete()
        try {
            database().snapshotTo(snapshot.path)

            // Same name filter that stage applies, so every exported cover can be restored.
            val covers = coversDir.listFiles { f -> f.name.matches(coverName) } ?: emptyArray()
            // Counted from the snapshot, so the counts match what goes into the zip even if the
            // live database changes meanwhile.
            val counts = libraryCounts(snapshot.path, covers.size)

            val manifest = BackupManifest(
                schemaVersion = SCHEMA_VERSION,
                appVersion = "0.5.7",
                createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                counts = counts,
            )
            // Closing the zip also closes [out].
            ZipOutputStream(out.buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(MANIFEST))
                zip.write(json.encodeToString(BackupManifest.serializer(), manifest).encodeToByteArray())

                zip.putNextEntry(ZipEntry(DB_NAME))
                snapshot.inputStream().use { it.copyTo(zip) }

                for (cover in covers) {
                    zip.putNextEntry(ZipEntry("covers/${cover.name}"))
                    cover.inputStream().use { it.copyTo(zip) }
                }
            }
            counts
        } finally {
            snapshot.delete()
        }
    }

    /**
     * Installs a restore armed by [commit]: replaces the covers and the database files with the
     * pending ones. Does nothing when no restore is pending.
     */
    fun applyPending() {
        if (!pending.exists()) return

        // The old covers are deleted first because renaming onto an existing dir fails.
        pending.resolve("covers").takeIf { it.exists() }?.let {
            coversDir.deleteRecursively()
            it.renameTo(coversDir)
        }

        pending.resolve(DB_NAME).takeIf { it.exists() }?.let { staged ->
            // Remove the old database together with its sidecar files.
            for (suffix in listOf("", "-wal", "-shm", "-journal")) File(dbFile.path + suffix).delete()
            // The database dir may not exist yet, and renameTo fails without it.
            dbFile.parentFile!!.mkdirs()
            staged.renameTo(dbFile)
        }

        // Pending is removed only at the end, so an interrupted install is retried on the next
        // call.
        pending.deleteRecursively()
    }

    /**
     * Extracts the backup at [uri] into the staging dir, checks its schema version, migrates the
     * database and returns its manifest and counts. [commit] installs the result; [discard]
     * drops it and leaves the live library untouched.
     */
    suspend fun stage(uri: Uri): StagedRestore = withContext(Dispatchers.IO) {
        val dir = staging
        // Clears any earlier stage that was never committed or discarded.
        dir.deleteRecursively()
        dir.mkdirs()

        val stagedDb = File(dir, DB_NAME)
        var manifest: BackupManifest? = null

        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Can't open that file")
        ZipInputStream(input.buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                when {
                    // With duplicate entries the last one wins; entries matching none of these
                    // cases are skipped.
                    entry.name == MANIFEST ->
                        manifest = json.decodeFromString(BackupManifest.serializer(), zip.readBytes().decodeToString())

                    entry.name == DB_NAME ->
                        stagedDb.outputStream().use { zip.copyTo(it) }

                    // Only flat cover file names pass the check, so an entry can't be written
                    // outside the staging dir.
                    entry.name.startsWith("covers/") && entry.name.removePrefix("covers/").matches(coverName) ->
                        File(dir, entry.name).apply { parentFile!!.mkdirs() }
                            .outputStream().use { zip.copyTo(it) }
                }
            }
        }

        val meta = manifest ?: throw IOException("This isn't a Spinebound backup")
        // A backup needs both a manifest and a database entry.
        if (!stagedDb.exists()) throw IOException("This isn't a Spinebound backup")

        // Gate on the newest version either the manifest or the database file reports.
        val newest = maxOf(meta.schemaVersion, schemaVersionOf(stagedDb.path))
        // 24 is the schema version export writes; older backups pass and are migrated below.
        if (newest > SCHEMA_VERSION) {
            throw IOException(
                "This backup comes from a newer Spinebound (${meta.appVersion}). " +
                    "Update the app first, then restore it.",
            )
        }

        // Opening a connection runs the migrations. The migrated database is snapshotted to a
        // scratch path, which then replaces the staged file and its sidecars.
        val migrated = File(dir, "migrated.db")
        val db = Room.databaseBuilder<SpineboundDatabase>(context, stagedDb.path).buildSpinebound()
        try {
            db.useReaderConnection { }
            db.syncWrite { resetSync() }
            db.snapshotTo(migrated.path)
        } finally {
            db.close()
        }
        // Matches the staged file and its -wal, -shm and -journal sidecars, so no stale sidecar is
        // left beside the migrated copy; migrated.db doesn't match and survives.
        dir.listFiles { f -> f.name.startsWith(DB_NAME) }?.forEach { it.delete() }
        migrated.renameTo(stagedDb)

        StagedRestore(meta, libraryCounts(stagedDb.path, File(dir, "covers").listFiles()?.size ?: 0))
    }

    /** Moves the staged restore to the pending dir, for [applyPending] to install. */
    fun commit() {
        // An empty covers dir makes applyPending always replace the live covers, so restoring a
        // backup without covers leaves none behind.
        File(staging, "covers").mkdirs()
        // A leftover pending dir would make the rename fail.
        pending.deleteRecursively()
        if (!staging.renameTo(pending)) {
            // Rename failed (e.g. cache and files on different storage); copy instead.
            staging.copyRecursively(pending, overwrite = true)
            staging.deleteRecursively()
        }
    }

    /**
     * Removes the library from the open database (the readers too when [includeReaders]),
     * deletes the covers and clears the backfill preferences.
     */
    suspend fun wipe(includeReaders: Boolean) = withContext(Dispatchers.IO) {
        database().wipe(includeReaders)
        coversDir.deleteRecursively()
        // The backfill bookkeeping goes with the library.
        for (prefs in BACKFILL_PREFS) context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Drops a staged restore. */
    fun discard() {
        staging.deleteRecursively()
    }

    companion object {
        const val DB_NAME = "spinebound.db"
        private const val MANIFEST = "manifest.json"
        /**
         * 64 lowercase hex characters plus .jpg, with no path separators.
         */
        private val coverName = Regex("^[0-9a-f]{64}\\.jpg$")

        // SharedPreferences files cleared by wipe.
        private val BACKFILL_PREFS = listOf("genre-backfill", "description-backfill", "gap-titles")

        /** Backup file name stamped with the current UTC time. */
        fun fileName(): String {
            // Strips dashes, colons and any fraction from the ISO instant and keeps 15 characters,
            // giving yyyyMMdd'T'HHmmss; the trailing Z is cut off by take(15) and added back
            // below.
            val stamp = Instant.now().toString().replace(Regex("[-:]|\\.\\d+"), "").take(15)
            return "spinebound-backup-${stamp}Z.zip"
        }

        private val json = Json {
            // Tolerate manifest fields this version doesn't know.
            ignoreUnknownKeys = true
        }
    }
}
