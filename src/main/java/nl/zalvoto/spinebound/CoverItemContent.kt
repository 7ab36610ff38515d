/*
 * Shows one cover tile per grid cell; tapping it sets the shared saving and stopped flags, then
 * imports the tile's bytes in a coroutine, passing the result to onPicked or setting an error
 * message and clearing saving.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grid cell for one cover tile; picking it imports the tile's bytes as the cover. */
internal class CoverItemContent(
    private val items: List<CoverTile>,
    private val coroutineScope: CoroutineScope,
    private val app: SpineboundApp,
    private val onPicked: (String) -> Unit,
    private val saving: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tile = items[index]
        // Tiles are disabled while saving is true, which blocks a second import from starting.
        CoverTileView(tile, enabled = !saving.value) {
            saving.value = true
            // Only saving is reset on failure; stopped stays true.
            stopped.value = true
            coroutineScope.launch {
                runCatching { app.covers.importBytes(tile.bytes) }
                    .onSuccess { onPicked(it) }
                    .onFailure {
                        saveError.value = "Couldn't use that cover. Try another one."
                        saving.value = false
                    }
            }
        }
    }
}
