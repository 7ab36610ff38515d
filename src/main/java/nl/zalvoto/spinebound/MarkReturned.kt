package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Loan
import nl.zalvoto.spinebound.shared.LoanDirection

suspend fun markReturned(library: Library, copyId: String, loan: Loan, onBack: () -> Unit) {
    // The return date is today in UTC, not local time.
    library.markReturned(copyId, todayUtc())
    // A returned borrowed copy leaves the library, so leave the screen.
    if (loan.direction == LoanDirection.BORROWED) onBack()
}
