package nl.zalvoto.spinebound.shared

/**
 * The rows of a CSV text, each a list of its cells, read the way [csvField] writes them (RFC 4180):
 * cells split on commas and rows on CRLF, LF or CR, while a quoted cell may hold commas, line
 * breaks and doubled quotes. A leading byte-order mark is dropped, and a final line break ends the
 * last row without starting another.
 */
fun parseCsv(csv: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = if (csv.startsWith('\uFEFF')) 1 else 0
    while (i < csv.length) {
        val c = csv[i]
        when {
            // A doubled quote inside a quoted cell is one quote.
            quoted && c == '"' && csv.getOrNull(i + 1) == '"' -> cell.append(c).also { i++ }
            // A quote opens a cell only at its start; later in an unquoted cell it is kept as text.
            c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
            quoted -> cell.append(c)
            c == ',' -> row += cell.toString().also { cell.clear() }
            c == '\r' || c == '\n' -> {
                if (c == '\r' && csv.getOrNull(i + 1) == '\n') i++
                row += cell.toString().also { cell.clear() }
                rows += row
                row = mutableListOf()
            }
            else -> cell.append(c)
        }
        i++
    }
    if (cell.isNotEmpty() || row.isNotEmpty()) rows += row + cell.toString()
    return rows
}
