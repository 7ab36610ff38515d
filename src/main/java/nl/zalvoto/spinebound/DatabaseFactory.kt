/*
 * Supplies the Room database as a plain factory function, with no configuration of its own.
 */
package nl.zalvoto.spinebound

import androidx.room.RoomDatabase
import androidx.room.util.findAndInstantiateDatabaseImpl
import nl.zalvoto.spinebound.shared.SpineboundDatabase

/** Room emits the platform implementation as SpineboundDatabase_Impl. */
object DatabaseFactory : () -> RoomDatabase {
    /**
     * Each invoke makes a new instance, so the caller must keep the one it wants.
     */
    override fun invoke(): RoomDatabase = findAndInstantiateDatabaseImpl(SpineboundDatabase::class.java)
}
