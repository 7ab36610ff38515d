/*
 * Click handler sending onChange a copy of the filter lacking one shelf id; other fields stay.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter

internal class RemoveShelfFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val shelf: String,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(shelves = filter.shelves - shelf))
    }
}
