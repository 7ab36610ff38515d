package nl.zalvoto.spinebound.shared

/**
 * Every Loan carries exactly one of these for its copyId.
 */
enum class LoanDirection {
    /** Someone is borrowing one of our books. */
    LENT_OUT,

    /** We are borrowing. */
    BORROWED,
}
