package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture nothing, so every read of a val returns the same instance.
 */
internal object ComposableSingletonsFormatUiKt {
    internal val `lambda$1506402100`: @Composable () -> Unit = { Text(text = "Platform (Kobo, Kindle, Audible…)") }

    /**
     * Save uses Night.candle while Cancel uses Night.muted.
     */
    internal val `lambda$1516792581`: @Composable RowScope.() -> Unit = { Text("Save", color = Night.candle) }

    internal val `lambda$_456372797`: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }

    internal val `lambda$_1545877474`: @Composable () -> Unit = { Text(text = "Format") }
}
