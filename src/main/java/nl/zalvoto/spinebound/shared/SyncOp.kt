package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry in the edit log. An op addresses a single row of a synced [table] by its
 * [key] and carries the cells it sets in [fields] (column → JSON value).
 *
 * The [key] is the row's primary key encoded as a JSON **array** in PK-declared column
 * order.
 */
@Serializable
data class SyncOp(
    val opId: String,
    /** Hybrid-logical-clock stamp of the edit. */
    val hlc: String,
    val device: String,
    /** The member the edit is attributed to, if any. */
    val member: String? = null,
    /** The synced table the row lives in. */
    val table: String,
    /** The row key: a JSON-array rendering of the PK column values (PK-declared order). */
    val key: String,
    val kind: OpKind,
    /** Column → JSON value for the cells this edit sets. */
    val fields: Map<String, JsonElement> = emptyMap(),
    /** Optional string-to-string clock map; omitted from JSON when null. */
    val clocks: Map<String, String>? = null,
)
