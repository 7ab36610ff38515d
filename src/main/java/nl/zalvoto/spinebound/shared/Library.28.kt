package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library internal constructor(
    private val dao: LibraryDao,
    private val database: SpineboundDatabase,
) {
    suspend fun seriesSuggestions(query: String): List<String> =
        suggestSeriesNames(query, dao.allSeries(), dao.seriesAuthors().groupingBy { it }.eachCount())

    suspend fun publisherSuggestions(query: String): List<String> {
        val clean = query.trim()
        if (clean.isEmpty()) return emptyList()
        // An exact case-insensitive match is dropped because it only repeats the query. At most 8
        // names are returned, in the order publisherCounts() gives.
        return dao.publisherCounts().map { it.name }
            .filter { it.contains(clean, ignoreCase = true) && !it.equals(clean, ignoreCase = true) }
            .take(8)
    }

    suspend fun authorSuggestions(query: String): List<String> =
        suggestAuthorNames(query, libraryWorks().map { it.authors })

    suspend fun canonicalAuthors(typed: List<String>): List<String> {
        val spellings = libraryWorks().flatMap { it.authors }
        // For each match key, the spelling used most often wins.
        val canonical = spellings.groupBy { authorMatchKey(it) }
            .mapValues { (_, group) -> group.groupingBy { it }.eachCount().entries.maxBy { it.value }.key }
        // Names with no known spelling are kept as typed. distinct() runs after mapping, so two
        // typed spellings with the same match key become one entry.
        return typed.map { canonical[authorMatchKey(it)] ?: it }.distinct()
    }

    fun notes(workId: String, memberId: String): Flow<List<NoteEntry>> =
        dao.notes(workId, memberId)

    suspend fun addNote(
        workId: String,
        memberId: String,
        text: String,
        visibility: NoteVisibility,
    ) {
        val clean = text.trim()
        // Blank text stores nothing, and the note is saved trimmed.
        if (clean.isEmpty()) return
        writeTransaction {
            dao.insert(
                NoteEntry(
                    workId = workId,
                    memberId = memberId,
                    text = clean,
                    visibility = visibility,
                    createdAt = nowMillis(),
                ),
            )
        }
    }

    /** Edits one note; returns the number of affected rows. */
    suspend fun editNote(
        noteId: String,
        memberId: String,
        text: String,
        visibility: NoteVisibility,
    ): Int =
        writeTransaction {
            dao.updateNote(
                id = noteId,
                memberId = memberId,
                text = text.trim(),
                visibility = visibility,
                updatedAt = nowMillis(),
            )
        }

    /** Deletes one note; returns the number of affected rows. */
    suspend fun deleteNote(noteId: String, memberId: String): Int =
        writeTransaction { dao.deleteNote(noteId, memberId) }

    private suspend fun insertNote(workId: String, text: String, fallbackAuthor: String) {
        if (text.isBlank()) return
        dao.insert(
            NoteEntry(
                workId = workId,
                memberId = dao.localMemberIdNow() ?: fallbackAuthor,
                text = text.trim(),
                createdAt = nowMillis(),
            ),
        )
    }

    /** Works whose metadata has not yet been resolved to a genre. */
    suspend fun worksWithoutGenres(): List<Work> = dao.worksWithoutGenres()

    /** What the metadata sources said about a work. */
    suspend fun storedLabels(workId: String): List<SourceLabel> =
        dao.labelsOf(workId).map { SourceLabel(it.source, it.label, it.weight) }
}
