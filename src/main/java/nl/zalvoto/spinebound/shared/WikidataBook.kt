package nl.zalvoto.spinebound.shared

// A book entity from Wikidata: its labels, its (id, ordinal) memberships and its author ids.
internal data class WikidataBook(
    val id: String,
    val labels: List<String>,
    val memberships: List<Pair<String, Double>>,
    val authorIds: List<String>,
)
