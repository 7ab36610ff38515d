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

    internal val `lambda$1109903220`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Merge", color = Night.error)
    }

    internal val `lambda$1324220285`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Next")
    }

    internal val `lambda$-522039205`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val `lambda$1626329792`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete", color = Night.error)
    }

    internal val `lambda$794059250`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    internal val `lambda$-2101954444`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Has no RowScope receiver, unlike the rest, so it fits a plain composable slot such as a
     * field label.
     */
    internal val `lambda$-1083669750`: @Composable () -> Unit = @Composable {
        Text(text = "Name")
    }

    internal val `lambda$2014417375`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Merge into\u2026", color = Night.candle)
    }

    internal val `lambda$-583382762`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete\u2026", color = Night.error)
    }
}
