/*
 * Declares the abstract Room database whose single accessor hands out the LibraryDao.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.RoomDatabase

abstract class SpineboundDatabase : RoomDatabase() {
    abstract fun dao(): LibraryDao
}
