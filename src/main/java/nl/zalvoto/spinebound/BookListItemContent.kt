/*
 * Draws one row of the book list, picked by index: a letter header, a single book row, or a box
 * frame with its books as nested rows. Every book row gets the same reader id from the query, the
 * shared selection and the open callback.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zalvoto.spinebound.shared.BookQuery

internal class BookListItemContent(
    private val items: List<Entry>,
    private val query: BookQuery,
    private val selection: Selection,
    private val onOpen: (String) -> Unit,
) :
    @Composable
    ((LazyItemScope, Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        when (val entry = items[index]) {
            is Entry.Header -> Text(
                entry.letter.toString(),
                color = Night.starlight,
                letterSpacing = 1.sp,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )

            is Entry.Book -> BookRow(
                entry.book,
                query.readerId,
                selection,
                onOpen,
            )

            is Entry.Box -> BoxFrame(entry.box, entry.books.size) {
                val group = entry.books
                // Each book in a box is drawn boxed, with a divider under every book but the last,
                // so a box of 3 gets dividers after books 0 and 1.
                group.forEachIndexed { i, book ->
                    BookRow(book, query.readerId, selection, onOpen, boxed = true, divider = i < group.lastIndex)
                }
            }
        }
    }
}
