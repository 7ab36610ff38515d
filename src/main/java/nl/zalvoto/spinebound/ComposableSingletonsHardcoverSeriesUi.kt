/*
 * Supplies shared composable lambdas for three action labels, each with a RowScope receiver for
 * row-scoped slots; Close and Apply share one color, Cancel another.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHardcoverSeriesUiKt {
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close", color = Night.candle) }

    internal val applyLabel: @Composable RowScope.() -> Unit = { Text("Apply", color = Night.candle) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }
}
