package nl.zalvoto.spinebound.shared

class Library(private val db: SpineboundDatabase) {
    private val dao = db.libraryDao()

    // ─── Borrowing: books I didn't buy ───────────────────────────────────────
    // Borrowed books live in the same tables as owned ones: a copy with status
    // BORROWED plus a BORROWED loan record.

    suspend fun borrow(
        book: BookData,
        holderIds: Set<String>,
        person: String,
        borrowedOn: Long,
        dueOn: Long?,
        note: String?,
    ): AddResult {
        // These checks run before the transaction opens, so bad input throws and nothing is
        // written.
        require(holderIds.isNotEmpty()) { "A copy needs at least one owner" }
        require(person.isNotBlank()) { "A loan needs a name" }
        require(book.title.isNotBlank()) { "A book needs a title" }
        return writeTransaction {
            val work = findOrCreateWork(book)
            // If the work already has an active copy, nothing is written and the existing copy id
            // comes back as Duplicate.
            dao.activeCopyId(work.id)?.let { return@writeTransaction AddResult.Duplicate(it) }
            // Borrowing a work that is on the wish list removes the wish in the same transaction.
            dao.deleteWishForWork(work.id)
            val copyId = insertCopy(work.id, holderIds, status = CopyStatus.BORROWED)
            dao.insert(
                Loan(
                    copyId = copyId,
                    direction = LoanDirection.BORROWED,
                    person = person.trim(),
                    lentOn = borrowedOn,
                    dueOn = dueOn,
                    note = note?.trim()?.takeIf(String::isNotEmpty),
                ),
            )
            log(ActivityKind.BORROWED, work.id, person.trim())
            AddResult.Added(copyId)
        }
    }

    // Closes the open loan of a copy. A borrowed book goes back to its lender
    // (the copy is removed); a lent-out book comes home (the copy is owned again).
    // The return date never lies before the start of the loan.
    suspend fun markReturned(copyId: String, returnedOn: Long): Unit = writeTransaction {
        // A copy with no open loan is left untouched, so a second call does nothing.
        val loan = dao.openLoanOf(copyId) ?: return@writeTransaction
        // The date is clamped to the loan start: returnedOn 5 with lentOn 10 stores 10.
        dao.update(loan.copy(returnedOn = maxOf(returnedOn, loan.lentOn)))
        dao.setStatus(
            copyId,
            if (loan.direction == LoanDirection.BORROWED) CopyStatus.REMOVED else CopyStatus.OWNED,
        )
        // The activity is logged only while the copy row still exists.
        dao.copy(copyId)?.let { copy -> log(ActivityKind.RETURNED, copy.workId, loan.person) }
    }

    // ─── Editing a loan after the fact ───────────────────────────────────────

    suspend fun editLoan(loanId: String, person: String, lentOn: Long, dueOn: Long?, note: String?) {
        writeTransaction {
            val loan = dao.loanById(loanId) ?: return@writeTransaction
            val newPerson = person.trim()
            // A blank note is stored as null, the same as in borrow.
            dao.update(loan.copy(person = newPerson, lentOn = lentOn, dueOn = dueOn, note = note?.trim()?.takeIf(String::isNotEmpty)))
            val copy = dao.copy(loan.copyId) ?: return@writeTransaction
            when {
                loan.returnedOn == null -> log(ActivityKind.BORROWED, copy.workId, newPerson, "edited")
                newPerson != loan.person || lentOn != loan.lentOn -> {
                    dao.setStatus(
                        loan.copyId,
                        if (loan.direction == LoanDirection.BORROWED) CopyStatus.REMOVED else CopyStatus.OWNED,
                    )
                    dao.update(loan.copy(person = newPerson, lentOn = lentOn, dueOn = dueOn, returnedOn = null, note = loan.note))
                    // The fee reference tied to this loan is dropped when it is reopened.
                    dao.deleteTxRef(TxKind.FEE, loan.id)
                    log(ActivityKind.BORROWED, copy.workId, newPerson, "edited; reopened")
                }
                else -> log(ActivityKind.LENT_OUT, copy.workId, newPerson, "edited")
            }
        }
    }

    // ─── Imported loans the user hasn't confirmed ────────────────────────────
    // Imported 'lent out' state lands as a review list. Confirmed = this copy
    // already has a loan record.

    suspend fun pendingImportedLoans(): List<ImportedLoan> {
        val copies = dao.copiesNow().associateBy { it.id }
        return dao.committedImportRows()
            .mapNotNull { row ->
                val copy = copies[row.copyId] ?: return@mapNotNull null
                val raw = row.raw
                // Only rows imported as lent out whose copy is still OWNED are listed.
                if (!raw.hasLoan || raw.loanDirection != LoanDirection.LENT_OUT || copy.status != CopyStatus.OWNED) {
                    return@mapNotNull null
                }
                // Any loan record counts as confirmation, even a returned one.
                if (dao.loansOf(copy.id) > 0) return@mapNotNull null // already confirmed
                ImportedLoan(
                    copyId = copy.id,
                    title = raw.title,
                    person = raw.loanPerson ?: "Unknown",
                    since = raw.loanStart ?: raw.loanDue ?: copy.addedAt,
                    dueOn = raw.loanDue,
                )
            }
    }
}
