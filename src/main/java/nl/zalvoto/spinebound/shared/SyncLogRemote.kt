package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope
import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/*
 * The household side of the edit log: what comes from the server (applyRemote, applySnapshot), the
 * outbox that goes to it (outbox, outboxSize, ackOutbox, flushSync), and sending the library whole
 * (exportAll, queue, queueLibraryResend, sendWhole). Capture, flushChanges and the SyncState helpers
 * are in SyncLog.kt.
 */

private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** Runs [block] in one immediate write transaction of this database. */
internal suspend fun <T> SpineboundDatabase.syncWrite(block: suspend TransactionScope<T>.() -> T): T =
    useWriterConnection { it.immediateTransaction(block) }

/** A SyncState value, or null when unset. */
suspend fun SpineboundDatabase.syncState(key: String): String? = useReaderConnection { it.state(key) }

/** Turns the pending local changes into outbox ops. */
suspend fun SpineboundDatabase.flushSync() = syncWrite { flushChanges() }

suspend fun SpineboundDatabase.outboxSize(): Long = useReaderConnection { c ->
    c.usePrepared("SELECT COUNT(*) FROM SyncOutbox") { st -> st.step(); st.getLong(0) }
}

/** The oldest [limit] outbox entries, each with its outbox sequence number. */
suspend fun SpineboundDatabase.outbox(limit: Int): List<Pair<Long, SyncOp>> = useReaderConnection { c ->
    c.usePrepared("SELECT seq, json FROM SyncOutbox ORDER BY seq LIMIT ?") { st ->
        st.bindLong(1, limit.toLong())
        buildList { while (st.step()) add(st.getLong(0) to json.decodeFromString(SyncOp.serializer(), st.getText(1))) }
    }
}

/** Drops the outbox entries up to and including [seq]: the server has them. */
suspend fun SpineboundDatabase.ackOutbox(seq: Long) = syncWrite { exec("DELETE FROM SyncOutbox WHERE seq <= ?", seq) }

/** Queues the whole library for sending, as after an upgrade that needs the household to have all of it. */
suspend fun SpineboundDatabase.queueLibraryResend(): Int = syncWrite { queueWholeLibrary() }

/** Applies ops pulled from the household and remembers [seq], the server position they reach. */
suspend fun SpineboundDatabase.applyRemote(ops: List<SyncOp>, seq: Long) = syncWrite {
    applyOps(ops)
    setState("pulled", seq.toString())
}

/**
 * Applies the household's [snapshot] after the server compacted away the history after [since]. Those
 * lost ops may have deleted rows, so a phone that had pulled before drops the synced rows the snapshot
 * no longer holds.
 */
suspend fun SpineboundDatabase.applySnapshot(snapshot: Snapshot, since: Long) = syncWrite {
    val capture = capturePaused()
    applyOps(snapshot.ops)
    if (since > 0) {
        val meta = meta()
        val kept = snapshot.ops.map { it.table to it.key }.toSet()
        val synced = query("SELECT DISTINCT tbl, rowKey FROM SyncClock WHERE field <> ''") { it.getText(0) to it.getText(1) }
        val unsent = query("SELECT json FROM SyncOutbox") {
            json.decodeFromString(SyncOp.serializer(), it.getText(0)).let { op -> op.table to op.key }
        }.toSet()
        for ((tbl, key) in synced) {
            val table = meta.tables[tbl] ?: continue
            if (tbl to key in kept || tbl to key in unsent) continue
            // A row that other rows still restrict stays, like a delete from the household would.
            runCatching { exec("DELETE FROM `$tbl` WHERE ${table.keyMatch}", *keyArgs(table, key)) }
            exec("DELETE FROM SyncClock WHERE tbl = ? AND rowKey = ?", tbl, key)
        }
    }
    resumeCapture(capture)
    setState("pulled", snapshot.seq.toString())
}

/** Every synced row of the library as an UPSERT op, carrying the clocks its fields already have. */
internal suspend fun TransactionScope<*>.exportAll(): List<SyncOp> {
    val meta = meta()
    val hlc = tick().toString()
    val device = state("device") ?: ""
    val member = state("member")
    val ops = ArrayList<SyncOp>()
    for (table in meta.tables.values) {
        val clocks = query("SELECT rowKey, field, hlc FROM SyncClock WHERE tbl = ? AND field <> ''", table.name) {
            Triple(it.getText(0), it.getText(1), it.getText(2))
        }.groupBy({ it.first }, { it.second to it.third }).mapValues { it.value.toMap() }
        val rows = query("SELECT ${table.keyOf("`${table.name}`")}, ${table.rowJson()} FROM `${table.name}`") {
            it.getText(0) to json.parseToJsonElement(it.getText(1)).jsonObject
        }
        for ((key, fields) in rows) {
            ops += SyncOp(UUID.randomUUID().toString(), hlc, device, member, table.name, key, OpKind.UPSERT, fields, clocks[key])
        }
    }
    return meta.ordered(ops)
}

/** Puts [op] in the outbox and stamps its fields' clocks. */
internal suspend fun TransactionScope<*>.queue(op: SyncOp) {
    exec("INSERT INTO SyncOutbox (opId, json) VALUES (?, ?)", op.opId, json.encodeToString(SyncOp.serializer(), op))
    for (field in op.fields.keys) setClock(op.table, op.key, field, op.clocks?.get(field) ?: op.hlc)
}

/**
 * Marks every field of the [table] row at [key] changed, and so of the rows that point at it, so the
 * next flushChanges sends them whole.
 */
internal suspend fun TransactionScope<*>.sendWhole(meta: SchemaMeta, table: TableMeta, key: String) {
    if (query("SELECT 1 FROM `${table.name}` WHERE ${table.keyMatch}", *keyArgs(table, key)) { true }.isEmpty()) return
    for (column in table.columns) {
        exec("INSERT OR IGNORE INTO SyncDirty (tbl, rowKey, field) VALUES (?, ?, ?)", table.name, key, column)
    }
    val id = json.parseToJsonElement(key).jsonArray.first().jsonPrimitive.content
    for (ref in meta.refsTo[table.name].orEmpty()) {
        val child = meta.tables[ref.child]?.takeIf { it.name != table.name } ?: continue
        val keys = query("SELECT ${child.keyOf("`${child.name}`")} FROM `${child.name}` WHERE `${ref.column}` = ?", id) {
            it.getText(0)
        }
        for (childKey in keys) sendWhole(meta, child, childKey)
    }
}

/** The edit-log key of a row: its primary-key values as a JSON array. */
fun syncKey(vararg values: String): String = JsonArray(values.map(::JsonPrimitive)).toString()

@Volatile private var schema: SchemaMeta? = null

/**
 * The synced tables, read from the schema once: all but SQLite's and Room's own, the sync bookkeeping
 * (Sync*), the full-text index (WorkFts*) and the import staging of one phone (Import*).
 */
internal suspend fun TransactionScope<*>.meta(): SchemaMeta = schema ?: run {
    val names = query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name") { it.getText(0) }
        .filter(::isShared)
    val refsTo = HashMap<String, MutableList<Ref>>()
    val tables = names.associateWith { name ->
        val columns = query("SELECT name, pk, \"notnull\", dflt_value IS NULL FROM pragma_table_info(?) ORDER BY cid", name) {
            listOf(it.getText(0), it.getLong(1).toString(), (it.getLong(2) == 1L && it.getLong(3) == 1L).toString())
        }
        val uniques = query("SELECT name FROM pragma_index_list(?) WHERE \"unique\" = 1 AND origin <> 'pk' AND partial = 0", name) {
            it.getText(0)
        }.map { index -> query("SELECT name FROM pragma_index_info(?) ORDER BY seqno", index) { it.getText(0) } }
        query("SELECT \"table\", \"from\", on_delete FROM pragma_foreign_key_list(?)", name) {
            Triple(it.getText(0), it.getText(1), it.getText(2))
        }.forEach { (parent, column, onDelete) ->
            refsTo.getOrPut(parent) { ArrayList() } += Ref(name, column, onDelete == "NO ACTION" || onDelete == "RESTRICT")
        }
        TableMeta(
            name,
            columns.map { it[0] },
            columns.filter { it[1] != "0" }.sortedWith(SchemaMetaComparator<String>()).map { it[0] },
            columns.filter { it[2] == "true" }.map { it[0] }.toSet(),
            uniques,
        )
    }
    SchemaMeta(tables, refsTo).also { schema = it }
}

/**
 * Applies remote ops with capture off, so they are not sent back. Each field keeps the value with the
 * newest clock (last writer wins); a delete wins over fields older than it. Ops naming a reader that
 * was merged away are pointed at the reader it was merged into (SyncAlias). An op that breaks a
 * constraint, such as one whose parent row never arrived, is skipped.
 */
private suspend fun TransactionScope<*>.applyOps(ops: List<SyncOp>) {
    val capture = capturePaused()
    val meta = meta()
    val aliases = query("SELECT id, winner FROM SyncAlias") { it.getText(0) to it.getText(1) }.toMap().toMutableMap()
    for (op in ops) {
        if (op.table != "MemberMerge" || op.kind != OpKind.UPSERT) continue
        val (loser, winner) = json.parseToJsonElement(op.key).jsonArray.map { it.jsonPrimitive.content }
        aliases[loser] = winner
        exec("INSERT OR REPLACE INTO SyncAlias (id, winner) VALUES (?, ?)", loser, winner)
    }
    val memberColumns = meta.refsTo["Member"].orEmpty().groupBy({ it.child }, { it.column })
    var clock = clock()
    for (op in meta.ordered(ops.mapNotNull { it.aliased(meta, aliases, memberColumns[it.table].orEmpty()) })) {
        val table = meta.tables[op.table] ?: continue
        runCatching { applyOp(table, op) }
        val now = System.currentTimeMillis()
        for (stamp in listOf(op.hlc) + op.clocks?.values.orEmpty()) clock = clock.receive(Hlc.parse(stamp), now)
    }
    setState("hlc", clock.toString())
    resumeCapture(capture)
}

/** [this] with merged-away readers replaced by the reader they went into; null for a merged-away reader's own row. */
private fun SyncOp.aliased(meta: SchemaMeta, aliases: Map<String, String>, memberColumns: List<String>): SyncOp? {
    fun resolve(id: String): String {
        var current = id
        repeat(aliases.size) { current = aliases[current] ?: return current }
        return current
    }
    val keyValues = json.parseToJsonElement(key).jsonArray
    if (table == "Member") return takeIf { kind == OpKind.DELETE || keyValues.first().jsonPrimitive.content !in aliases }
    if (memberColumns.isEmpty() || aliases.isEmpty()) return this
    val pk = meta.tables[table]?.pk ?: return this
    val newKey = JsonArray(keyValues.mapIndexed { i, v ->
        if (pk.getOrNull(i) in memberColumns && v is JsonPrimitive && v.isString) JsonPrimitive(resolve(v.content)) else v
    }).toString()
    val newFields = fields.mapValues { (column, v) ->
        if (column in memberColumns && v is JsonPrimitive && v.isString) JsonPrimitive(resolve(v.content)) else v
    }
    return copy(key = newKey, fields = newFields)
}

private suspend fun TransactionScope<*>.applyOp(table: TableMeta, op: SyncOp) {
    val clocks = query("SELECT field, hlc FROM SyncClock WHERE tbl = ? AND rowKey = ?", op.table, op.key) {
        it.getText(0) to it.getText(1)
    }.toMap()
    val deletedAt = clocks[""] ?: ""
    if (op.kind == OpKind.DELETE) {
        if (clocks.values.any { it >= op.hlc }) return
        exec("DELETE FROM `${table.name}` WHERE ${table.keyMatch}", *keyArgs(table, op.key))
        exec("DELETE FROM SyncClock WHERE tbl = ? AND rowKey = ?", op.table, op.key)
        setClock(op.table, op.key, "", op.hlc)
        return
    }
    val newer = op.fields.filter { (field, _) ->
        val stamp = op.clocks?.get(field) ?: op.hlc
        field in table.columns && stamp > (clocks[field] ?: "") && stamp > deletedAt
    }
    if (newer.isEmpty()) return
    val where = keyArgs(table, op.key)
    if (query("SELECT 1 FROM `${table.name}` WHERE ${table.keyMatch}", *where) { true }.isNotEmpty()) {
        exec(
            "UPDATE `${table.name}` SET ${newer.keys.joinToString { "`$it` = ?" }} WHERE ${table.keyMatch}",
            *newer.values.map(::sqlValue).toTypedArray(), *where,
        )
    } else {
        val keyFields = table.pk.zip(json.parseToJsonElement(op.key).jsonArray).toMap()
        val row = keyFields + newer
        // A row that isn't here is only made from an op that carries all it needs.
        if (!row.keys.containsAll(table.required)) return
        exec(
            "INSERT INTO `${table.name}` (${row.keys.joinToString { "`$it`" }}) VALUES (${row.keys.joinToString { "?" }})",
            *row.values.map(::sqlValue).toTypedArray(),
        )
    }
    for (field in newer.keys) setClock(op.table, op.key, field, op.clocks?.get(field) ?: op.hlc)
}

/** Keeps the newer of the stored clock and [hlc] for one field. */
private suspend fun TransactionScope<*>.setClock(tbl: String, rowKey: String, field: String, hlc: String) = exec(
    "INSERT INTO SyncClock (tbl, rowKey, field, hlc) VALUES (?, ?, ?, ?) " +
        "ON CONFLICT (tbl, rowKey, field) DO UPDATE SET hlc = excluded.hlc WHERE excluded.hlc > SyncClock.hlc",
    tbl, rowKey, field, hlc,
)

/** The next clock of this device, stored as SyncState 'hlc'. */
private suspend fun TransactionScope<*>.tick(): Hlc {
    val next = clock().tick(System.currentTimeMillis())
    setState("hlc", next.toString())
    return next
}

/** Turns capture off for the rest of the transaction and returns what it was. */
private suspend fun TransactionScope<*>.capturePaused(): String? = state("capture").also { setState("capture", "0") }

private suspend fun TransactionScope<*>.resumeCapture(capture: String?) {
    if (capture != null) setState("capture", capture) else exec("DELETE FROM SyncState WHERE k = ?", "capture")
}

/** The key JSON once per primary-key column, for [TableMeta.keyMatch]. */
private fun keyArgs(table: TableMeta, key: String): Array<Any?> = Array(table.pk.size) { key }

private fun sqlValue(value: JsonElement): Any? = when (value) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        value.isString -> value.content
        value.booleanOrNull != null -> if (value.booleanOrNull == true) 1L else 0L
        else -> value.longOrNull ?: value.doubleOrNull
    }
    else -> value.toString()
}

private suspend fun <T> TransactionScope<*>.query(sql: String, vararg args: Any?, row: (SQLiteStatement) -> T): List<T> =
    usePrepared(sql) { st ->
        st.bindArgs(args.toList())
        buildList { while (st.step()) add(row(st)) }
    }
