/*
 * Builds the SpineboundDatabase that Room asks for by creating a new SpineboundDatabase_Impl.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.RoomDatabaseConstructor

object SpineboundDatabaseConstructor : RoomDatabaseConstructor<SpineboundDatabase> {
    override fun initialize(): SpineboundDatabase = SpineboundDatabase_Impl()
}
