package nl.zalvoto.spinebound.shared

/** One dirty field (table, row, field). */
data class SyncDirty(val tbl: String, val rowKey: String, val field: String)
