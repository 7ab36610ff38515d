package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Member

/**
 * Item content for the genre screen's book list: one [BookRow] per item.
 */
@Composable
fun GenreItemContent(item: BrowseItem, me: Member, noSelection: Selection, onOpenBook: (String) -> Unit) {
  BookRow(item, me.id, noSelection, onOpenBook)
}
