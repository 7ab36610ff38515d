/*
 * The local half of the edit log. Triggers on every shared table note which fields of which rows
 * changed (SyncDirty) while capture is on; flushChanges turns those notes into ops, stamped with
 * the device's hybrid logical clock, and queues them in SyncOutbox for upload.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.PooledConnection
import androidx.room.TransactionScope
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Tables that stay on this device: Room's own, the search index, import staging and the sync log. */
internal fun isShared(table: String): Boolean =
    !table.startsWith("sqlite_") && !table.startsWith("Sync") && !table.startsWith("WorkFts") &&
        !table.startsWith("Import") && table != "room_master_table" && table != "android_metadata"

private fun <R> SQLiteConnection.rows(sql: String, read: (SQLiteStatement) -> R): List<R> =
    prepare(sql).use { s -> buildList { while (s.step()) add(read(s)) } }

/** The shared tables with their columns and primary keys, read from the live schema. */
private fun sharedTables(connection: SQLiteConnection): List<TableMeta> =
    connection.rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name") { it.getText(0) }
        .filter(::isShared)
        .map { table ->
            // table_info: cid, name, type, notnull, dflt_value, pk (position in the key, 0 if none).
            val info = connection.rows("PRAGMA table_info(`$table`)") { it.getText(1) to it.getLong(5).toInt() }
            TableMeta(table, info.map { it.first }, info.filter { it.second > 0 }.sortedBy { it.second }.map { it.first }, emptySet(), emptyList())
        }

/**
 * (Re)creates the capture triggers of every shared table. Each fires only while SyncState's
 * 'capture' is '1': an insert marks every column of the new row dirty, an update the columns whose
 * value changed, and a delete marks the row with the empty field name.
 */
internal fun installSyncTriggers(connection: SQLiteConnection) {
    val capturing = "(SELECT v FROM SyncState WHERE k = 'capture') = '1'"
    for (table in sharedTables(connection)) {
        val name = table.name
        for (event in listOf("INSERT", "UPDATE", "DELETE")) connection.execSQL("DROP TRIGGER IF EXISTS `sync_${name}_$event`")
        val newKey = table.keyOf("NEW")
        connection.execSQL(
            "CREATE TRIGGER `sync_${name}_INSERT` AFTER INSERT ON `$name` WHEN $capturing BEGIN " +
                "INSERT OR IGNORE INTO SyncDirty (tbl, rowKey, field) VALUES " +
                table.columns.joinToString { "('$name', $newKey, '$it')" } + "; END",
        )
        connection.execSQL(
            "CREATE TRIGGER `sync_${name}_UPDATE` AFTER UPDATE ON `$name` WHEN $capturing BEGIN " +
                "INSERT OR IGNORE INTO SyncDirty (tbl, rowKey, field) SELECT '$name', $newKey, f FROM (" +
                table.columns.joinToString(" UNION ALL ") { "SELECT '$it' AS f WHERE OLD.`$it` IS NOT NEW.`$it`" } +
                "); END",
        )
        connection.execSQL(
            "CREATE TRIGGER `sync_${name}_DELETE` AFTER DELETE ON `$name` WHEN $capturing BEGIN " +
                "INSERT OR IGNORE INTO SyncDirty (tbl, rowKey, field) VALUES ('$name', ${table.keyOf("OLD")}, ''); END",
        )
    }
}

/** Binds [args] in order: text, numbers, booleans as 0/1, enums by name, null. */
internal fun SQLiteStatement.bindArgs(args: List<Any?>) {
    args.forEachIndexed { i, arg ->
        when (arg) {
            null -> bindNull(i + 1)
            is String -> bindText(i + 1, arg)
            is Boolean -> bindBoolean(i + 1, arg)
            is Int -> bindInt(i + 1, arg)
            is Long -> bindLong(i + 1, arg)
            is Double -> bindDouble(i + 1, arg)
            is Float -> bindDouble(i + 1, arg.toDouble())
            is Enum<*> -> bindText(i + 1, arg.name)
            else -> error("Cannot bind ${arg::class}")
        }
    }
}

/** Runs one statement with [args] bound in order. */
internal suspend fun PooledConnection.exec(sql: String, vararg args: Any?) {
    usePrepared(sql) { it.bindArgs(args.toList()); it.step() }
}

/** One SyncState value, or null when the key has none. */
internal suspend fun PooledConnection.state(key: String): String? =
    usePrepared("SELECT v FROM SyncState WHERE k = ?") { s ->
        s.bindText(1, key)
        if (s.step()) s.getText(0) else null
    }

internal suspend fun TransactionScope<*>.setState(key: String, value: String) =
    exec("INSERT INTO SyncState (k, v) VALUES (?, ?) ON CONFLICT (k) DO UPDATE SET v = excluded.v", key, value)

/** This device's clock as last stored, or a zero clock for its device id when none is. */
internal suspend fun TransactionScope<*>.clock(): Hlc = state("hlc")?.let(Hlc::parse) ?: Hlc(0, 0, state("device").orEmpty())

/**
 * Turns the dirty marks of this transaction into outbox ops, one per changed row: an UPSERT
 * carrying the current values of the changed fields, or a DELETE when the row is gone. Each op
 * gets the next clock stamp, which is also recorded per field in SyncClock.
 */
internal suspend fun TransactionScope<*>.flushChanges() {
    val dirty = usePrepared("SELECT tbl, rowKey, field FROM SyncDirty ORDER BY tbl, rowKey") { s ->
        buildList { while (s.step()) add(SyncDirty(s.getText(0), s.getText(1), s.getText(2))) }
    }
    if (dirty.isEmpty()) return
    val device = state("device").orEmpty()
    val member = state("member")
    var clock = clock()
    val tables = meta().tables
    for ((row, marks) in dirty.groupBy { it.tbl to it.rowKey }) {
        val (table, rowKey) = row
        val meta = tables.getValue(table)
        val current = usePrepared("SELECT ${meta.rowJson()} FROM `$table` WHERE ${meta.keyMatch}") { s ->
            meta.pk.indices.forEach { s.bindText(it + 1, rowKey) }
            if (s.step()) Json.parseToJsonElement(s.getText(0)).jsonObject else null
        }
        clock = clock.tick(nowMillis())
        val fields = marks.map { it.field }.filter { it.isNotEmpty() }.toSet()
        val op = SyncOp(
            opId = uuid7(),
            hlc = clock.toString(),
            device = device,
            member = member,
            table = table,
            key = rowKey,
            kind = if (current == null) OpKind.DELETE else OpKind.UPSERT,
            fields = current?.filterKeys { it in fields }.orEmpty(),
        )
        for (field in if (current == null) setOf("") else fields) {
            exec("INSERT OR REPLACE INTO SyncClock (tbl, rowKey, field, hlc) VALUES (?, ?, ?, ?)", table, rowKey, field, op.hlc)
        }
        exec("INSERT INTO SyncOutbox (opId, json) VALUES (?, ?)", op.opId, Json.encodeToString(SyncOp.serializer(), op))
    }
    setState("hlc", clock.toString())
    exec("DELETE FROM SyncDirty")
}
