package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import nl.zalvoto.spinebound.shared.BookFormat

/**
 * Width of a group of spines at the given scale. A boxed group also gets room for the box
 * around it plus a small gap between each pair of its books.
 */
private fun groupWidth(group: SpineGroup, scale: Float): Dp {
    var total = 0.dp
    for (item in group.books) {
        total += (bookcaseSpineWidth(item.item.work.pageCount) * scale).dp
    }
    // A boxed group adds 12dp for the box and 4dp for each gap between its books. For example,
    // three books take their spine widths plus 12 + 8 = 20dp.
    return total + if (group.boxId != null) 12.dp + 4.dp * (group.books.size - 1) else 0.dp
}

/**
 * Greedily fills planks left to right: an item goes onto the last plank if it still fits
 * (with [gap] before it), otherwise it starts a new plank.
 */
fun <T> wrapOntoPlanks(
    items: List<T>,
    width: (T) -> Dp,
    gap: Dp,
    available: Dp,
): List<List<T>> {
    val planks = mutableListOf<MutableList<T>>()
    var used = 0.dp
    for (item in items) {
        val itemWidth = width(item)
        val last = planks.lastOrNull()
        // The gap is counted only between items. The first item on a plank is never checked
        // against available, so an item wider than available still gets a plank of its own.
        if (last != null && used + gap + itemWidth <= available) {
            last.add(item)
            used += itemWidth + gap
            continue
        }
        planks.add(mutableListOf(item))
        // A new plank starts with no leading gap. For example, with widths 40, 40, 40, a gap of 4
        // and 100 available: 40, then 84, then 128 overflows, so the third item starts plank two.
        used = itemWidth
    }
    return planks
}

@Composable
fun OpenShelfScreen(
    app: SpineboundApp,
    shelfId: String?,
    onBack: () -> Unit,
    onOpenBook: (String) -> Unit,
) {
    val library = app.library
    val browse by library.browse.collectAsState(null)
    val shelves by library.shelves.collectAsState(null)
    val member by library.localMember.collectAsState(null)
    val shelf = remember(browse, shelves) {
        if (browse != null && shelves != null) {
            // Delegated state properties cannot be smart-cast, hence the non-null assertions after
            // the check.
            bookcaseShelves(browse!!, shelves!!).firstOrNull { it.id == shelfId }
        } else {
            null
        }
    }
    // Work id to format, for the digital copies only.
    val digital = remember(browse) {
        (browse ?: emptyList())
            .filter { it.item.copy.format.isDigital }
            .associate { it.item.work.id to it.item.copy.format }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Text(
                shelf?.name ?: "Shelf",
                Modifier.weight(1f),
                color = Night.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineMedium,
            )
            if (shelf != null) {
                Text(
                    shelf.books.size.toString(),
                    color = Night.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Only the header shows until both flows have emitted and a shelf with this id exists.
        if (shelf != null) {
            OpenShelfPlanks(shelf, member?.id, digital, onOpenBook)
        }
    }
}

@Composable
fun OpenShelfPlanks(
    section: BookcaseShelf,
    memberId: String?,
    digital: Map<String, BookFormat>,
    onOpenBook: (String) -> Unit,
) {
    val boxes = LocalBoxSets.current.byId
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The gap here must match the Row's spacedBy(4.dp), or planks wrap at a different width
        // than they render.
        val planks = wrapOntoPlanks(
            items = section.books,
            width = { bookcaseSpineWidth(it.item.work.pageCount).dp },
            gap = 4.dp,
            available = maxWidth,
        )
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            items(planks) { plank ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (book in plank) {
                        val work = book.item.work
                        Box(
                            Modifier
                                .width(bookcaseSpineWidth(work.pageCount).dp)
                                .height(168.dp)
                                .background(if (work.id in digital) Night.muted else Night.text)
                                .clickable { onOpenBook(work.id) },
                        )
                    }
                }
            }
        }
    }
}
