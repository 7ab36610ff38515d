package nl.zalvoto.spinebound.shared

/** One field's clock (table, row, field, hlc). */
data class SyncClock(val tbl: String, val rowKey: String, val field: String, val hlc: String)
