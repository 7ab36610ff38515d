package nl.zalvoto.spinebound.shared

/**
 * Archive-wide enrichment, off the import path: fill in shelf labels for works that have none and
 * count the labels the genre mapping doesn't know yet. With [retryEmpty], works without genres are
 * revisited as well.
 */
suspend fun backfillGenres(library: Library, lookup: BookLookup, retryEmpty: Boolean = false): BackfillResult {
    var filled = 0
    val unmapped = mutableMapOf<String, Int>()
    suspend fun store(work: Work, labels: List<SourceLabel>) {
        library.saveLabels(work.id, labels)
        for (label in GenreMapper.guess(work.id, labels).unmapped) {
            unmapped[label] = (unmapped[label] ?: 0) + 1
        }
        // Counts every stored work, even when its label list came back empty.
        filled++
    }
    for (work in library.worksWithoutLabels()) {
        // A null means a source was unreachable. The run stops with completed = false, keeping
        // already saved works and counts.
        val labels = fetchLabels(work, lookup) ?: return BackfillResult(filled, unmapped, complete = false)
        store(work, labels)
    }
    if (retryEmpty) {
        // Works without genres: those with stored labels are run through the current mapping
        // again; only those without any stored labels are asked for over the network.
        val (withLabels, withoutLabels) = library.worksWithoutGenres()
            .map { work -> work to library.storedLabels(work.id) }
            .partition { (_, labels) -> labels.isNotEmpty() }
        // Stored labels need no network, so these works never end the run early.
        for ((work, labels) in withLabels) store(work, labels)
        for ((work, _) in withoutLabels) {
            val labels = fetchLabels(work, lookup) ?: return BackfillResult(filled, unmapped, complete = false)
            store(work, labels)
        }
    }
    return BackfillResult(filled, unmapped)
}

/** Shelf labels for one work, null when a needed source is unreachable. */
suspend fun fetchLabels(work: Work, lookup: BookLookup): List<SourceLabel>? {
    // An isbn13 that fails to parse takes the title search path, like a missing one.
    val isbn = work.isbn13?.let { Isbn.parse(it) }
    if (isbn == null) {
        return lookup.search(work.title, work.authors.firstOrNull()).let { result ->
            val stillMissingSource = LookupSource.OPEN_LIBRARY in result.unavailable
            // Null rather than an empty list, so the caller stops instead of saving no labels.
            if (stillMissingSource) return@let null
            // Only labels of books whose title words match the work's title.
            result.books.filter { words(it.title) == words(work.title) }.flatMap { it.labels }
        }
    }
    val result = lookup.lookup(isbn, false) { data -> data == null || !GenreMapper.guess("", data.labels).confident }
    if (LookupSource.OPEN_LIBRARY in result.unavailable) return null
    val labels = (result as? LookupResult.Found)?.book?.labels.orEmpty()
    if (labels.isNotEmpty()) return labels
    // Null, unlike an empty list, marks the work page as unreachable and stops the caller's run.
    val workLabels = lookup.workLabels(isbn) ?: return null
    if (workLabels.isNotEmpty()) return workLabels
    // Neither edition nor work page had labels: fall back to Google.
    return lookup.googleLabels(isbn, result is LookupResult.Found, work.title, work.authors.firstOrNull())
}
