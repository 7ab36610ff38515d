package nl.zalvoto.spinebound.shared

class Library(private val dao: LibraryDao) {

    // ── The import ──

    // Commit one staged row once its plan is complete. Idempotent: a COMMITTED
    // row answers with the copy it already wrote. A failed check throws before
    // anything is written.
    suspend fun commitImportRow(importKey: String, plan: CommitPlan): ImportCommit = writeTransaction {
        val row = requireNotNull(dao.importRow(importKey)) { "No staged row $importKey" }
        if (row.status == ImportRowStatus.COMMITTED) {
            // A COMMITTED row without a copy id throws here.
            return@writeTransaction ImportCommit(requireNotNull(row.copyId), created = false, alreadyDone = true)
        }
        require(row.status == ImportRowStatus.MATCHED || row.status == ImportRowStatus.ACCEPTED) {
            "Row $importKey is still ${row.status}"
        }
        // All checks run before the first write, so a rejected plan leaves nothing behind.
        require(plan.missing.isEmpty()) { "Row $importKey still needs ${plan.missing}" }
        require(plan.owners.isNotEmpty()) { "A copy needs at least one owner" }
        val book = requireNotNull(row.match?.chosen) { "Row $importKey has no book chosen" }
        require(book.title.isNotBlank()) { "A book needs a title" }

        // 1. The work: a known work (with its labels filled in), or a found or new one.
        val known = knownWork(book)
        val work = known ?: findOrCreateWork(book)
        if (known != null) fillLabels(known, book)
        // Any wish for the work is removed, whatever the plan's copy status is.
        dao.deleteWishForWork(work.id)

        // 2. The note text: the plan's notes and its plain tags, or null when both are absent.
        val notesText = listOfNotNull(
            plan.notes,
            plan.plainTags.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Tags: "),
        ).joinToString("\n\n").ifEmpty { null }

        // 3. The copy: claim an existing unclaimed one and fill its missing purchase
        //    fields, or insert a new copy with its owners.
        val existingUnclaimed = known?.takeIf { plan.copyStatus == CopyStatus.OWNED }
            ?.let { dao.unclaimedCopyId(it.id) }?.let { dao.copy(it) }
        // A copy is claimed only for a known work with an OWNED plan, and a claimed copy keeps its
        // own owners and status. Purchase fields are filled only where they are still null, so
        // recorded values are never overwritten.
        val copy = if (existingUnclaimed != null) {
            existingUnclaimed.copy(
                purchasedFrom = existingUnclaimed.purchasedFrom ?: plan.purchasedFrom,
                purchasePriceCents = existingUnclaimed.purchasePriceCents ?: plan.purchasePriceCents,
                purchaseCurrency = existingUnclaimed.purchaseCurrency ?: plan.purchaseCurrency,
                purchasedAt = existingUnclaimed.purchasedAt ?: plan.purchasedAt,
            ).also { dao.update(it) }
        } else {
            Copy(
                workId = work.id, status = plan.copyStatus, acquiredAt = nowMillis(),
                purchasedFrom = plan.purchasedFrom, purchasePriceCents = plan.purchasePriceCents,
                purchaseCurrency = plan.purchaseCurrency, purchasedAt = plan.purchasedAt,
            ).also {
                dao.insert(it)
                dao.insert(plan.owners.map { member -> CopyOwner(it.id, member) })
            }
        }
        // The readings, per member, skipped where the status is already current.
        plan.readings.forEach { reading ->
            val status = currentReading(dao.readingsNow(reading.memberId, work.id))?.status
            if (status != reading.status) {
                dao.upsert(
                    ReadingEvent(
                        memberId = reading.memberId, workId = work.id, status = reading.status,
                        startedAt = reading.startedAt, endedAt = reading.endedAt,
                        ratingQuarters = reading.ratingQuarters,
                    ),
                )
            }
        }
        // The note goes to the first owner, which always exists because of the owner check above.
        // Example: notes "Signed" with tags a and b give "Signed\n\nTags: a, b". No notes and no
        // tags give null, so nothing is inserted.
        notesText?.let { insertNote(work.id, it, plan.owners.first()) }

        // 4. Mark the staged row committed with its copy.
        dao.update(row.copy(status = ImportRowStatus.COMMITTED, copyId = copy.id))
        ImportCommit(copyId = copy.id, created = existingUnclaimed != null || known != null, alreadyDone = false)
    }

}
