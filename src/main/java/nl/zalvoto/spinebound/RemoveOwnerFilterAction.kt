/*
 * Click handler sending onChange a copy of the filter with one owner name removed.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter

internal class RemoveOwnerFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val owner: String,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(owners = filter.owners - owner))
    }
}
