package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so each val is one shared instance reused on every read.
 */
internal object ComposableSingletonsEditBookKt {
    internal val `lambda$_1232200049`: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.muted) }

    internal val `lambda$1008678830`: @Composable () -> Unit = { Text(text = "ISBN of this copy (optional)") }

    internal val `lambda$1983944001`: @Composable () -> Unit = {
        Text(
            text = "Only when this copy is another edition than the book's ISBN, e.g. a box's paperback.",
            color = Night.muted
        )
    }
}
