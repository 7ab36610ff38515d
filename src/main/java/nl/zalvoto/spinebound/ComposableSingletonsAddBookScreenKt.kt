/*
 * Holds fixed composable lambdas, each drawing one Text, for the add-book screen's buttons and
 * input fields. As vals of an object, each lambda is built once and the same instance is reused
 * wherever it is passed.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the add-book screen: button labels, field labels and placeholders.
internal object ComposableSingletonsAddBookScreenKt {

    /**
     * The RowScope receiver lets this fit a Material3 button's content slot, while the
     * receiver-less vals fit slots such as a text field's label or placeholder.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val isbnLabel: @Composable () -> Unit = {
        Text("ISBN")
    }

    internal val isbnPlaceholder: @Composable () -> Unit = {
        Text("978…")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("Title")
    }

    internal val authorsLabel: @Composable () -> Unit = {
        Text("Author(s), comma separated")
    }

    internal val notesLabel: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val addAnotherLabel: @Composable RowScope.() -> Unit = {
        Text("Add another")
    }
}
