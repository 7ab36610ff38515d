/*
 * Due-date options, each carrying the label text shown for it.
 */
package nl.zalvoto.spinebound

enum class DueChoice(val label: String) {
    NONE("No date"),
    TWO_WEEKS("2 weeks"),
    MONTH("1 month"),
    PICK("Pick a date"),
}
