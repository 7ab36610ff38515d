package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHardcoverSeriesUiKt {
    /**
     * Close and Apply share Night.candle, and only Cancel is drawn in Night.muted.
     */
    internal val `lambda$819679573`: @Composable RowScope.() -> Unit = { Text("Close", color = Night.candle) }

    internal val `lambda$949684766`: @Composable RowScope.() -> Unit = { Text("Apply", color = Night.candle) }

    internal val `lambda$_1260904105`: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }
}
