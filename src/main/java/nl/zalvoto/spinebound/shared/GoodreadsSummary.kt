package nl.zalvoto.spinebound.shared

/** Hoe de import afliep. */
data class GoodreadsSummary(
    val added: Int,
    val already: Int,
    val kept: Int,
    /** Regels die niet geïmporteerd konden worden. */
    val failed: List<String>,
)
