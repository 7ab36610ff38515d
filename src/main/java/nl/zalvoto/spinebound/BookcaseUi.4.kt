package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/**
 * Title row of the bookcase screen with its action button, followed by
 * the caller's extra header content.
 */
@Composable
private fun BookcaseScreenHeader(
    content: @Composable () -> Unit,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Bookcase",
                modifier = Modifier.weight(1f),
                color = Night.text,
                style = MaterialTheme.typography.headlineMedium,
            )
            TextButton(onClick = onAction) { Text("Add") }
        }
        content()
    }
}

/**
 * One shelf of the bookcase screen, wired to the screen's drag, bounds
 * and selection state.
 */
@Composable
private fun BookcaseScreenSection(
    section: BookcaseShelf,
    rowStates: MutableMap<String, LazyListState>,
    shelfLabels: Map<String, String>,
    pending: Map<String, Any?>,
    editing: Boolean,
    onOpenBook: (String) -> Unit,
    scope: CoroutineScope,
    library: Library,
    onAddBook: () -> Unit,
    onSelectShelf: (String?) -> Unit,
    selectedMember: State<Member?>,
    drag: MutableState<Drag?>,
    shelfBounds: SnapshotStateMap<String, Rect>,
    bookBounds: SnapshotStateMap<String, Rect>,
    highlighted: MutableState<String?>,
    target: (Offset, String) -> Pair<String, Int>?,
) {
    // A shelf without an id is stored under the empty key, so all such shelves share one scroll
    // state and one bounds entry.
    val id = section.id ?: ""
    // The map belongs to the caller, so a shelf keeps its scroll position even after its section
    // leaves composition and comes back.
    val rowState = rowStates.getOrPut(id) { LazyListState() }
    val memberId = selectedMember.value?.id
    // Reading drag.value here recomposes this section on every drag move, which keeps the drop
    // slot in step with the pointer.
    val dragging = drag.value
    // The drop slot is only shown on the shelf the dragged book would land on.
    val dropIndex = drag.value?.let { current ->
        target(current.pos, current.book.item.copy.id)
            ?.takeIf { it.first == id }
            ?.second
    }
    // Keyed on id so the callback stays stable between recompositions but writes under the new key
    // once the shelf id changes.
    val onShelfBounds = remember<(Rect) -> Unit>(id) { { rect -> shelfBounds[id] = rect } }
    val onBookBounds = remember<(String, Rect?) -> Unit> {
        { bookId, rect ->
            if (rect == null) {
                bookBounds.remove(bookId)
            } else {
                bookBounds[bookId] = rect
            }
        }
    }
    // Rebuilt when scope or library changes, so lookups always launch in the current scope and are
    // cancelled with it.
    val onLookup = remember<(String) -> Unit>(scope, library) {
        { bookId -> launchLookup(scope, library, bookId) }
    }
    val highlightedId = highlighted.value
    val onSelect = remember<() -> Unit>(onSelectShelf, section) {
        { selectShelf(onSelectShelf, section) }
    }

    ShelfSection(
        section,
        rowState,
        memberId,
        shelfLabels,
        pending.keys,
        editing,
        dragging,
        dropIndex,
        onShelfBounds,
        onBookBounds,
        onOpenBook,
        onLookup,
        onAddBook,
        highlightedId,
        onSelect,
    )
}

private fun launchLookup(scope: CoroutineScope, library: Library, id: String) {
    scope.launch { bookcaseLookup(library, id) }
}

private fun selectShelf(onSelect: (String?) -> Unit, shelf: BookcaseShelf) {
    onSelect(shelf.id)
}

@Composable
fun BookcaseList(
    state: LazyListState,
    sections: List<BookcaseShelf>,
    header: @Composable () -> Unit,
    section: @Composable (BookcaseShelf) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("bookcase"),
        state = state,
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(Gap.group),
    ) {
        item(key = "head") { header() }
        items(
            count = sections.size,
            key = { index ->
                val s = sections[index]
                "shelf:${s.id ?: ""}"
            },
        ) { index -> section(sections[index]) }
    }
}
