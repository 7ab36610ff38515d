/*
 * Keeps a copy-ISBN field's label and hint, plus a muted cancel label, as shared composable
 * lambdas created once with this object.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEditBookKt {
    /**
     * The RowScope receiver fits row-scoped slots such as button content.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }

    internal val copyIsbnLabel: @Composable () -> Unit = { Text(text = "ISBN of this copy (optional)") }

    internal val copyIsbnMessage: @Composable () -> Unit = {
        Text(
            text = "Only when this copy is another edition than the book's ISBN, e.g. a box's paperback.",
            color = Night.muted
        )
    }
}
