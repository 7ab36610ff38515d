/*
 * Stores fixed label content for a format form as shared composable lambdas: field labels for
 * format and platform, plus two actions.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFormatUiKt {
    internal val platformLabel: @Composable () -> Unit = { Text(text = "Platform (Kobo, Kindle, Audible…)") }

    /**
     * Save takes a RowScope receiver for row-scoped slots, like the cancel label below, but uses a
     * different color.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save", color = Night.candle) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }

    internal val formatLabel: @Composable () -> Unit = { Text(text = "Format") }
}
