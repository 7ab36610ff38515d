/*
 * Click handler passing onChange a filter copy without the given genre; removing an absent genre
 * leaves genres as they were.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.Genre

internal class RemoveGenreFilterAction(
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
    private val genre: Genre,
) : () -> Unit {
    override fun invoke() {
        onChange(filter.copy(genres = filter.genres - genre))
    }
}
