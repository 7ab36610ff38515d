/*
 * Keeps ready-made composable lambdas that each draw one fixed Text label for the readers screen,
 * so the same instance is passed on every use. All but one take RowScope to fit button content
 * slots, and none hold state.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the readers screen.
object ComposableSingletonsReadersScreenKt {

    internal val confirmMergeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Merge", color = Night.error)
    }

    internal val nextLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Next")
    }

    internal val mergeCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete", color = Night.error)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    internal val editCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Has no RowScope receiver, unlike the rest, so it fits a plain composable slot such as a
     * field label.
     */
    internal val nameLabel: @Composable () -> Unit = @Composable {
        Text(text = "Name")
    }

    internal val mergeIntoLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Merge into\u2026", color = Night.candle)
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete\u2026", color = Night.error)
    }
}
