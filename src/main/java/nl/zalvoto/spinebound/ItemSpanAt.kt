package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that index. */
internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, CoverTile) -> GridItemSpan,
    private val items: List<CoverTile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's scope passes through unchanged, so the span lambda can read its line limits.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
