/*
 * Draws one row of a grid whose entries are already split into rows. For row idx of items, each
 * entry becomes a clickable column holding a cover and its title. A click passes that entry to
 * onOpenBook.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.effectiveCover

/** One row of book covers in the collection grid; each cover opens its book when clicked. */
class CollectionRowItem(val items: List<List<BrowseItem>>, val cell: Dp, val onOpenBook: Function1<BrowseItem, Unit>) {
  @Composable
  fun invoke(scope: LazyItemScope, idx: Int) {
    // idx must be below items.size, or this lookup throws.
    val row = items[idx]
    // Gap.group sets both the space between entries in the row and the space under the row.
    Row(modifier = Modifier.padding(bottom = Gap.group), horizontalArrangement = Arrangement.spacedBy(Gap.group), verticalAlignment = Alignment.Top) {
      for (item in row) {
        val work = item.item.work
        Column(
          modifier =
            Modifier
              .width(cell)
              .clickable(role = Role.Button) { onOpenBook(item) },
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          val cover = item.item.effectiveCover()
          // Covers keep a 2:3 shape: with cell at 100.dp, the cover is 100.dp wide and 150.dp
          // tall.
          Cover(cover.url, work.title, work.authors.joinToString(), cell, cell * 1.5f, cover.hash, item.item.copy.format)
          Text(text = work.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}
