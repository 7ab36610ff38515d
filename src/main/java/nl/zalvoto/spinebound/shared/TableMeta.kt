package nl.zalvoto.spinebound.shared

/** The table metadata used to generate edit-log trigger SQL. */
class TableMeta(
    val name: String,
    val columns: List<String>,
    /** Primary-key column names, in PK-declared order (composite keys included). */
    val pk: List<String>,
    /** Columns a row must carry. */
    val required: Set<String>,
    /** Sibling UNIQUE constraints (composite allowed). */
    val uniques: List<List<String>>,
) {
    /** SQL predicate matching the PK columns against a JSON key-array parameter. */
    val keyMatch: String = pk.withIndex().joinToString(" AND ") { (i, c) ->
        "`$c` = json_extract(?, '\$[$i]')"
    }

    /** The PK-array expression for `OLD`/`NEW` ([row] = `OLD` or `NEW`). */
    fun keyOf(row: String): String =
        "json_array(" + pk.joinToString { "$row.`$it`" } + ")"

    /** A whole-row JSON object of the table's columns. */
    fun rowJson(): String =
        "json_object(" + columns.joinToString { "'$it', `$it`" } + ")"
}
