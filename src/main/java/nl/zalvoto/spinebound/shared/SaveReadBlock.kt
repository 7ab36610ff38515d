package nl.zalvoto.spinebound.shared

/** Persists a [ReadingEvent], keeping the rating already stored for it if there is one. */
class SaveReadBlock(
    private val event: ReadingEvent,
    private val library: Library,
) {
    /** Validation, then upsert. */
    suspend fun save() {
        // A read with status WANT is rejected before anything is stored.
        require(event.status != ReadingStatus.WANT) { "Want to read is not a read" }
        // The order check runs only when both dates are set, so open or undated reads pass.
        if (event.startedAt != null && event.endedAt != null) {
            require(event.endedAt >= event.startedAt) { "A read can't finish before it starts" }
        }
        // A stored rating wins; the incoming rating is used only when nothing is stored or the
        // stored rating is null.
        val existingRating = library.dao.readingEvent(event.id)?.ratingQuarters
        library.dao.upsert(event.copy(ratingQuarters = existingRating ?: event.ratingQuarters))
    }
}
