package nl.zalvoto.spinebound.shared

/** Lend an owned, physical copy to a person, mark it lent and log it. */
internal suspend fun Library.lend(
    person: String,
    dueOn: Long?,
    lentOn: Long,
    copyId: String,
    note: String?,
): String {
    require(person.isNotBlank()) { "A loan needs a name" }
    // A due date is optional; when given, it may equal the lent-on date.
    if (dueOn != null) require(dueOn >= lentOn) { "Back-by date is before the lent-on date" }
    val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
    require(!copy.format.isDigital()) { "An ${copy.format.name.lowercase()} can't be lent" }
    require(copy.status == CopyStatus.OWNED) { "A ${copy.status} copy can't be lent" }
    // OWNED status alone does not block a second loan; any open loan row on the copy also does.
    check(dao.openLoans(copyId) == 0) { "Copy $copyId already has an open loan" }

    val loan = Loan(
        copyId = copyId,
        direction = LoanDirection.LENT_OUT,
        person = person.trim(),
        lentAt = lentOn,
        dueAt = dueOn,
        note = note?.takeIf { it.isNotBlank() }?.trim(),
    )
    dao.insert(loan)
    dao.setStatus(copyId, CopyStatus.LENT)
    log(ActivityKind.LENT, copy.workId, loan.person)
    return loan.id
}
