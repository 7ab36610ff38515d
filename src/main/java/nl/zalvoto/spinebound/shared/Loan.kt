package nl.zalvoto.spinebound.shared

/** A loan of one copy, in either direction. */
data class Loan(
    val id: String = newId(),
    val copyId: String,
    val direction: LoanDirection,
    /** Free-text name of the other party. */
    val person: String,
    val lentOn: Long,
    /** Null = open-ended. */
    val dueOn: Long? = null,
    /** Null = still out. */
    val returnedOn: Long? = null,
    val note: String? = null,
) {
    val isOpen: Boolean get() = returnedOn == null

    /**
     * An open-ended or returned loan is never overdue, and one due today is not yet overdue.
     */
    fun isOverdue(today: Long): Boolean = isOpen && dueOn != null && dueOn < today
}
