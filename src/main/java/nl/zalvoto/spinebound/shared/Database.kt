package nl.zalvoto.spinebound.shared

import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers

/** The app schema version. Bump it on any table/column/FK change. */
const val SCHEMA_VERSION = 24

/** Build [SpineboundDatabase] with the bundled-SQLite driver on the IO query context, adding
 *  the hand-written migrations and the sync callback, in one shared place. */
fun RoomDatabase.Builder<SpineboundDatabase>.buildSpinebound(): SpineboundDatabase =
    setDriver(BundledSQLiteDriver())
        // Hand-written data migrations for the 1→2 and 7→8 upgrades.
        .addMigrations(MIGRATION_1_2, MIGRATION_7_8)
        .addCallback(SyncTriggers)
        // Run queries on the IO dispatcher rather than the caller's thread.
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
