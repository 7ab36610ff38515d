package nl.zalvoto.spinebound.shared

private val lineBreakTags = Regex("<\\s*(br|/p|/div|/li)\\s*/?>", RegexOption.IGNORE_CASE)
private val tags = Regex("<[^>]*>")
private val numericEntity = Regex("&#(x?)([0-9a-fA-F]+);")

private val namedEntities = mapOf(
    "&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"",
    "&apos;" to "'", "&#39;" to "'", "&nbsp;" to " ",
)

// Leftover inline markdown references such as `([text][1])`.
private val markdownSource = Regex("\\(\\[[^]]*]\\[\\d+]\\)")
// Markdown reference definition lines such as `[1]: url`.
private val markdownLinkDefinition = Regex("(?m)^\\s*\\[\\d+]:\\s*\\S+\\s*$")
// A horizontal rule and everything after it.
private val markdownRule = Regex("(?m)^\\s*-{3,}\\s*$[\\s\\S]*")

/**
 * Strips an HTML blurb down to the readable description text: line breaks
 * become newlines, all other tags are removed, common HTML entities decoded
 * and markdown leftovers dropped. Null or blank input, or input that is empty
 * once stripped, returns null.
 */
fun plainDescription(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    var text = raw.replace(lineBreakTags, "\n").replace(tags, "")
    // Entities are decoded after tags are stripped, so encoded markup such as "&lt;b&gt;" stays in
    // the text as a literal "<b>".
    for ((entity, replacement) in namedEntities) if (entity != "&amp;") text = text.replace(entity, replacement)
    text = numericEntity.replace(text) { match ->
        val radix = if (match.groupValues[1].isEmpty()) 10 else 16
        // Numbers outside 1..0xFFFF, or digits invalid for the radix (such as "&#1a;"), leave the
        // entity text as it was; "&#x41;" becomes "A".
        match.groupValues[2].toIntOrNull(radix)
            ?.takeIf { it in 1..0xFFFF }
            ?.toChar()
            ?.toString()
            ?: match.value
    }
    text = text.replace("&amp;", "&")
    // The rule runs first and drops everything after it, including any link definitions below it.
    text = markdownRule
        .replace(text, "")
        .replace(markdownLinkDefinition, "")
        .replace(markdownSource, "")
    // Lines are trimmed first so that whitespace-only lines count as empty, leaving at most one
    // blank line between paragraphs.
    val normalized = text.lines().joinToString("\n") { it.trim() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
    return normalized.ifEmpty { null }
}

/** Whether a work is Dutch — by tagged language or an ISBN-13 prefix. */
fun Work.isDutch(): Boolean {
    val dutchCodes = setOf("nl", "nld", "dut", "dutch", "nederlands")
    return language?.lowercase() in dutchCodes ||
        isbn13?.let { it.startsWith("97890") || it.startsWith("97894") } == true
}

/**
 * Finds a description for [work], trying sources in language order: Dutch works
 * try Google Books first, other works OpenLibrary. A source is skipped when its
 * entry holds only markup. Returns null as soon as a source returns null, so the
 * caller can retry later; an empty string when no source has a description.
 */
suspend fun fetchDescription(work: Work, lookup: BookLookup): String? {
    val isbn = work.isbn13?.let(Isbn::parse)
    val author = work.authors.firstOrNull()
    val dutch = work.isDutch()
    // The title is passed only for Dutch works.
    val google: suspend () -> String? = { lookup.googleDescription(isbn, work.title.takeIf { dutch }, author) }
    val openLibrary: suspend () -> String? = { if (isbn == null) "" else lookup.openLibraryDescription(isbn, work.title, author) }
    val sources = if (dutch) listOf(google, openLibrary) else listOf(openLibrary, google)
    for (source in sources) {
        // A source's null ends the whole lookup and Hardcover is never tried.
        val raw = source() ?: return null
        // The raw markup is returned, not the stripped text.
        if (plainDescription(raw) != null) return raw
    }
    // Hardcover last.
    return isbn?.let { lookup.hardcoverDescription(it, work.title, author) } ?: ""
}

/**
 * Fills in missing descriptions across the library. Stops early with an
 * incomplete result when a description lookup returns null.
 */
suspend fun backfillDescriptions(library: Library, lookup: BookLookup): BackfillResult {
    var enriched = 0
    for (work in library.worksWithoutDescription()) {
        val description = fetchDescription(work, lookup)
            ?: return BackfillResult(enriched, emptyMap(), complete = false)
        library.saveDescription(work.id, description)
        enriched++
    }
    return BackfillResult(enriched, emptyMap())
}
