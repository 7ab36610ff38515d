/*
 * Upgrades the schema from version 12 to 13 by creating the five Sync tables, leaving every
 * existing table untouched.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_12_13_Impl : Migration(12, 13) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncState` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))")
    // The key spans table, row key and field, so marking the same field twice leaves one row.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncDirty` (`tbl` TEXT NOT NULL, `rowKey` TEXT NOT NULL, `field` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rowKey`, `field`))")
    // This uses the same composite key as SyncDirty and stores one hlc text value per field.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncClock` (`tbl` TEXT NOT NULL, `rowKey` TEXT NOT NULL, `field` TEXT NOT NULL, `hlc` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rowKey`, `field`))")
    // With AUTOINCREMENT, seq grows on every insert and never reuses an old value, so entries keep
    // their insertion order.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncOutbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `opId` TEXT NOT NULL, `json` TEXT NOT NULL)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncAlias` (`id` TEXT NOT NULL, `winner` TEXT NOT NULL, PRIMARY KEY(`id`))")
  }
}
