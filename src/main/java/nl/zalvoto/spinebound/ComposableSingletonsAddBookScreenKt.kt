package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the add-book screen: button labels, field labels and placeholders.
internal object ComposableSingletonsAddBookScreenKt {

    /**
     * The RowScope receiver fits row-content slots such as Material 3 button content; Cancel and
     * Add another below use the same type.
     */
    internal val `lambda$-1267511591`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$-554732809`: @Composable () -> Unit = {
        Text("ISBN")
    }

    /**
     * Placeholder hint only; nothing here validates what is typed.
     */
    internal val `lambda$-847118634`: @Composable () -> Unit = {
        Text("978…")
    }

    internal val `lambda$-1467403774`: @Composable () -> Unit = {
        Text("Title")
    }

    internal val `lambda$-1080213525`: @Composable () -> Unit = {
        Text("Author(s), comma separated")
    }

    internal val `lambda$1181424392`: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val `lambda$-1436699564`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$2011991586`: @Composable RowScope.() -> Unit = {
        Text("Add another")
    }
}
