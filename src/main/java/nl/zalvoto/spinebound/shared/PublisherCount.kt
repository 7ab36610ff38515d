package nl.zalvoto.spinebound.shared

/** Publizistische Auswertung: ein Verlag und die Anzahl Hefte, die daher im Bestand sind. */
data class PublisherCount(val name: String, val copies: Int)
