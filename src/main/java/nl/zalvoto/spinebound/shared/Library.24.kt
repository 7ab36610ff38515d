package nl.zalvoto.spinebound.shared

class Library(internal val dao: LibraryDao) {

    /**
     * A top-level series sharing a significant word with the box set's name, that also
     * holds a work (other than the box itself) by one of the box set's authors. If none
     * or several qualify, completeness can't be vouched for: null.
     */
    private suspend fun similarSeries(all: List<Series>, name: String, authors: List<String>, boxWorkId: String): Series? {
        val words = seriesWords(name)
        // A name made only of filler words leaves nothing to match on, so no series is returned.
        if (words.isEmpty()) return null
        val authorKeys = authors.map { it.authorMatchKey() }.toSet()
        val similar = all
            // only top-level series are considered
            .filter { it.parentSeriesId == null && seriesWords(it.name).any { w -> w in words } }
            .filter { series ->
                dao.seriesEntries(series.id).any { e ->
                    if (e.workId == boxWorkId) return@any false // the box's own listing isn't corroboration
                    // A listed work missing from the dao yields null, and "== true" counts that as
                    // no corroboration.
                    dao.work(e.workId)?.authors
                        ?.any { it.authorMatchKey() in authorKeys } == true
                }
            }
        // Several matching series are as ambiguous as none, so exactly one is required rather than
        // picking the first.
        return similar.singleOrNull()
    }

    /** Distinctive words of a name, for fuzzy matching. */
    private fun seriesWords(text: String): Set<String> =
        Regex("[a-z0-9]+").findAll(text.lowercase().replace("'s", "").replace("’s", ""))
            .map { it.value }
            .filter {
                // Generic words like these would tie unrelated series together.
                it !in setOf(
                    "the", "of", "and", "a", "an", "world", "complete", "collection",
                    "series", "books", "book",
                )
            }
            .toSet()

    /** A work by this title (and, when given, author).
     *  Strict word equality of titles, not FTS alone: "The Rising Tide" must not merge with
     *  "The Long Rising Tide". Returns null when unknown — a given author must match, so a
     *  same-titled work by someone else never counts. The flag reports whether an active
     *  copy exists. */
    suspend fun workTitled(title: String, author: String?): Pair<Work, Boolean>? {
        // When ftsMatch yields no query for the title, the work is treated as unknown.
        val hit = dao.searchWorkIds(ftsMatch(title) ?: return null)
            .mapNotNull { dao.work(it) }
            .firstOrNull { w ->
                w.title.words() == title.words() &&
                    (author == null || w.authors.any { it.authorMatchKey() == author.authorMatchKey() })
            } ?: return null
        return hit to (dao.activeCopyId(hit.id) != null)
    }
}
