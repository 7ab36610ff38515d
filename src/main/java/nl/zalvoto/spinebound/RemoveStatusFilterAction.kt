/*
 * Click handler that passes onChange a copy of the filter without one reading status, leaving
 * other criteria unchanged.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.ReadingStatus

internal class RemoveStatusFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val status: ReadingStatus,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(statuses = filter.statuses - status))
    }
}
