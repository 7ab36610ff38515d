/*
 * Keeps ready-made composable lambdas that each draw one fixed Text label for the read history
 * screen, so callers can pass the same instance every time. The RowScope ones fit button content
 * slots and the plain ones fit title and text slots, and none hold state, so the order of use does
 * not matter.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the read history screen.
object ComposableSingletonsReadHistoryKt {

    internal val confirmDeleteReadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete", color = Night.error)
    }

    internal val deleteReadCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel", color = Night.muted)
    }

    internal val deleteReadTitle: @Composable () -> Unit = @Composable {
        Text(text = "Delete this read?")
    }

    internal val deleteReadMessage: @Composable () -> Unit = @Composable {
        Text(text = "Its dates and rating go too. This can't be undone.")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel", color = Night.muted)
    }

    internal val deleteReadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete this read", color = Night.error)
    }

    /**
     * Clear takes the Night.candle tint instead of the Night.error tint used by the delete labels
     * above.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Clear", color = Night.candle)
    }
}
