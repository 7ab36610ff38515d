package nl.zalvoto.spinebound.shared

class Library(
    internal val dao: LibraryDao,
) {

    /**
     * Voert de openstaande geïmporteerde leningen door: per lening een uitgeleende
     * [Loan] en de kopie op [CopyStatus.LENT]. Een inleverdatum vóór de uitleendatum
     * vervalt. Geeft het aantal doorgevoerde leningen terug.
     */
    suspend fun applyImportedLoans(): Int = writeTransaction {
        var applied = 0
        for (loan in pendingImportedLoans()) {
            // A due date before the lend date is stored as null. A due date on the same day is
            // kept.
            dao.insert(
                Loan(
                    copyId = loan.copyId,
                    direction = LoanDirection.LENT_OUT,
                    person = loan.person,
                    lentOn = loan.lentOn,
                    dueOn = loan.dueOn?.takeIf { it >= loan.lentOn },
                ),
            )
            dao.setStatus(loan.copyId, CopyStatus.LENT)
            applied++
        }
        // This is zero when nothing is pending.
        applied
    }

    // ── Het boek ────────────────────────────────────────────────────────

    /** Het boek: eerder opgeslagen op ISBN-13, anders nieuw aangemaakt. */
    internal suspend fun findOrCreateWork(book: BookData): Work {
        // An existing work is found only by ISBN-13, so a book without an ISBN always creates a
        // new work. The early return also skips series linking and labels.
        book.isbn?.let { dao.workByIsbn13(it.isbn13) }?.let { return it }

        // Heeft het boek zelf geen reeksen, dan wordt de reeks uit de titel afgeleid;
        // de titel zonder reeksdeel wordt dan de titel van het werk.
        val fromTitle = if (book.series.isEmpty()) inferSeriesFromTitle(book.title) else null
        val work = Work(
            title = (fromTitle?.first ?: book.title).trim(),
            authors = book.authors.map { it.trim() }.filter { it.isNotEmpty() },
            isbn10 = book.isbn?.isbn10,
            isbn13 = book.isbn?.isbn13,
            openLibraryId = book.openLibraryId,
            googleBooksId = book.googleBooksId,
            coverUrl = book.coverUrl,
            coverHash = book.coverHash,
            year = book.year,
            publisher = book.publisher?.trim()?.ifEmpty { null },
            language = book.language?.trim()?.ifEmpty { null },
            description = plainDescription(book.description),
            descriptionCheckedAt =
                if (plainDescription(book.description) != null) nowMillis() else null,
            pages = book.pages,
            format = book.format,
            originalTitle = book.originalTitle?.trim()?.ifEmpty { null },
        )
        dao.insert(work)
        // De reeks uit de titel, anders de reeksen die het boek zelf meegeeft.
        val reeksNaam: List<SeriesHint> = fromTitle?.let { listOf(it.second) } ?: book.series
        // Series inferred from the title replace the book's own list, which is empty in that case.
        linkSeries(work, reeksNaam)
        fillLabels(work, book)
        return work
    }

    /** Labels vullen als het werk ze nog niet heeft gecontroleerd en het boek er heeft. */
    private suspend fun fillLabels(work: Work, book: BookData) {
        if (work.labelsCheckedAt != null || book.labels.isEmpty()) return
        storeLabels(work.id, book.labels)
    }

    /** Labels opslaan — vervangt wat er stond, zet [Work.labelsCheckedAt] en roept [applyAutomatic] aan. */
    private suspend fun storeLabels(workId: String, labels: List<SourceLabel>) {
        dao.deleteLabels(workId)
        dao.insertLabels(
            labels.map { WorkLabel(workId, it.source, it.label.trim(), it.weight) }
                .filter { it.label.isNotEmpty() }
                .distinctBy { it.source to it.label },
        )
        // The check time is set even when every label was filtered out.
        dao.setLabelsCheckedAt(workId, nowMillis())
        applyAutomatic(workId)
    }

}
