/*
 * Click handler sending onChange a filter copy with one tag removed from its tags.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter

internal class RemoveTagFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(tags = filter.tags - tag))
    }
}
