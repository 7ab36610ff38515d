package nl.zalvoto.spinebound.shared

// ── Series page ─────────────────────────────────────────────────────────────
// The series' volumes as Hardcover knows them, looked up by series name and authors.

/**
 * Catalog volumes of the series named [name] per Hardcover; empty without a
 * Hardcover connection. Returns [HardcoverBooks.seriesVolumes] as-is.
 */
suspend fun BookLookup.seriesVolumes(
    hc: HardcoverBooks?,
    name: String,
    authors: Collection<String>,
): List<HardcoverVolume> =
    hc?.seriesVolumes(null, name, authors).orEmpty()
