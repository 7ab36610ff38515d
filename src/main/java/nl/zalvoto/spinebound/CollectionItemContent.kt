package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookCollection
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.isPublisherLine

/**
 * Item content for a collection's book list: the book row, move up/down controls
 * (left out for publisher lines) and an action that takes the book out of the collection.
 */
@Composable
fun CollectionItemContent(item: BrowseItem, collection: BookCollection, coroutineScope: CoroutineScope, library: Library, collectionId: String, me: Member, noSelection: Selection, onOpenBook: (String) -> Unit, books: List<BrowseItem>) {
  // The work id keys the remembered move and remove lambdas below.
  val id = item.item.work.id

  Row(verticalAlignment = Alignment.CenterVertically) {
    // Box(Modifier.weight(1f)) holding the book row
    Box(Modifier.weight(1.0f)) {
      BookRow(item, me.id, noSelection, onOpenBook)
    }

    // Publisher lines get no move controls.
    if (!collection.isPublisherLine) {
      // Column with the move up / move down controls
      Column {
        // The lambda is rebuilt only when the scope, library, collection id or book id changes;
        // otherwise the stored instance is passed again.
        val moveUp = remember(coroutineScope, library, collectionId, id) { MoveWorkUpAction(coroutineScope, library, collectionId, id) }
        IconAction("Move " + item.item.work.title + " up", listOf("M6 15l6-6 6 6"), books.first() != item, moveUp)

        val moveDown = remember(coroutineScope, library, collectionId, id) { MoveWorkDownAction(coroutineScope, library, collectionId, id) }
        IconAction("Move " + item.item.work.title + " down", listOf("M6 9l6 6 6-6"), books.last() != item, moveDown)
      }
    }

    // Same rebuild rule as the move lambdas: the stored instance is reused until one of the four
    // inputs changes.
    val remove: () -> Unit = remember(coroutineScope, library, collectionId, id) {
      { coroutineScope.launch { removeWorkFromCollection(library, collectionId, id) } }
    }
    IconAction("Take " + item.item.work.title + " out of " + collection.name, listOf("M6 6l12 12M18 6L6 18"), onClick = remove)
  }
}
