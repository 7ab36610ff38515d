/*
 * Click handler that reports a copy of the filter without one copy state; other filter fields are
 * kept.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.CopyState

internal class RemoveCopyStateFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val copyState: CopyState,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(copyStates = filter.copyStates - copyState))
    }
}
