package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem

/** Whether box sets are offered: always when not connected, otherwise only when the sync server
 * supports them. */
@Composable
fun boxSetsEnabled(app: SpineboundApp): Boolean {
    val status by app.sync.status.collectAsState()
    return !status.connected || status.boxsets
}

/**
 * Box sets by id, plus a callback that opens a box set.
 */
class BoxSets(
    val byId: Map<String, BoxSet> = emptyMap(),
    val open: (id: String) -> Unit = {},
) {
    // Null when the copy has no box set or byId lacks it.
    fun of(item: BrowseItem): BoxSet? =
        item.item.copy.boxSetId?.let(byId::get)
}
