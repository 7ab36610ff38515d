/*
 * Click handler that hands onChange a copy of the filter with one format removed, all else
 * unchanged.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.Medium

internal class RemoveFormatFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val medium: Medium,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(formats = filter.formats - medium))
    }
}
