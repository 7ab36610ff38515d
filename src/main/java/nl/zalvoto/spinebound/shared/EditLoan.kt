package nl.zalvoto.spinebound.shared

/**
 * Rewrites a loan's metadata in place. Only the person, dates and note change.
 */
internal suspend fun Library.editLoan(
    person: String,
    dueOn: Long?,
    lentOn: Long,
    loanId: String,
    note: String?,
) {
    // Input is validated before the lookup, so bad input fails even for an unknown loan id.
    require(person.isNotBlank()) { "A loan needs a name" }
    // Equal dates pass; a null due date skips the check.
    require(dueOn == null || dueOn >= lentOn) { "Back-by date is before the lent-on date" }
    val loan = requireNotNull(dao.loan(loanId)) { "No loan $loanId" }
    // A whitespace-only note is stored as null.
    dao.update(
        loan.copy(
            person = person.trim(),
            lentOn = lentOn,
            dueOn = dueOn,
            note = note?.trim()?.takeIf { it.isNotEmpty() },
        ),
    )
}
