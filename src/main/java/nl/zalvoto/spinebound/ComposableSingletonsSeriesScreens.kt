/*
 * Supplies the series screens' fixed labels as shared composable lambdas, created once and reused.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSeriesScreens {
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.candle) }
    @JvmField
    val wishlistLabel: @Composable RowScope.() -> Unit = { Text("Wishlist", color = Night.candle) }
    /**
     * Having no receiver, unlike the Row-scoped labels, lets this fill slots typed as plain
     * composable lambdas.
     */
    @JvmField
    val totalVolumesLabel: @Composable () -> Unit = { Text("Total volumes") }
    @JvmField
    val volumesInSeriesLabel: @Composable () -> Unit = { Text("Volumes in the series") }
}
