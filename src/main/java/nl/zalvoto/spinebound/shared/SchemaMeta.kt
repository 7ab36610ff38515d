package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Foreign-key topology of the schema. [ordered] turns a queue of pending ops into a sequence that
 * respects foreign keys: parents before children for creates and edits, children before parents
 * for deletes.
 */
class SchemaMeta(
    /** Metadata of every table, by table name. */
    val tables: Map<String, TableMeta>,
    /** Foreign-key references per parent table. */
    val refsTo: Map<String, List<Ref>>,
) {
    /** Table name -> length of its longest chain of parent tables (root = 0); precomputed at construction. */
    private val depth: Map<String, Int> = buildMap {
        val graph = refsTo.flatMap { (parent, refs) ->
            refs.filter { it.child != parent }.map { it.child to parent }
        }.groupBy({ it.first }, { it.second })
        // [seen] holds the tables on the current path, so reference cycles end the recursion.
        fun depthOf(table: String, seen: Set<String>): Int = getOrPut(table) {
            (graph[table].orEmpty().filter { it !in seen }
                .maxOfOrNull { depthOf(it, seen + table) + 1 }) ?: 0
        }
        for (table in tables.keys) depthOf(table, emptySet())
    }

    /** Whether [table] is the child of any restricting reference. */
    fun anchors(table: String): Boolean = refsTo.values.any { refs -> refs.any { it.child == table && it.restricts } }

    /**
     * Reorders [ops] for application. Creates and edits go first, table by table from parents to
     * children; within a self-referencing table a row follows the rows of that table it references.
     * Deletes follow, children before parents.
     */
    fun ordered(ops: List<SyncOp>): List<SyncOp> {
        val deletes = ArrayList<SyncOp>()
        val successfulOps = ArrayList<SyncOp>()

        for (op in ops) {
            if (op.kind == OpKind.DELETE) {
                deletes += op
            } else {
                successfulOps += op
            }
        }
        val opsByTable = successfulOps.groupBy { it.table }
        val groups = ArrayList<SyncOp>()

        for ((table, tableOps) in opsByTable.entries.sortedBy { depth[it.key] ?: 0 }) {
            val outgoing =
                refsTo[table].orEmpty().asSequence()
                    .filter { it.child == table }
                    .map { it.column }
                    .toList()
            if (outgoing.isEmpty()) {
                groups += tableOps
            } else {
                val byKey = tableOps.associateBy { op -> op.key }
                val seen = LinkedHashSet<SyncOp>()
                val visiting = HashSet<SyncOp>()
                fun visit(op: SyncOp) {
                    if (op in seen || !visiting.add(op)) return
                    // Referenced rows are looked up by their op key, a one-element JSON array of the id.
                    outgoing
                        .mapNotNull { column -> (op.fields[column] as? JsonPrimitive)?.takeIf { it.isString }?.content }
                        .mapNotNull { parentId -> byKey[JsonArray(listOf(JsonPrimitive(parentId))).toString()] }
                        .forEach(::visit)
                    seen += op
                }
                tableOps.forEach(::visit)
                groups += seen.toList()
            }
        }
        return groups + deletes.sortedByDescending { depth[it.table] ?: 0 }
    }
}
