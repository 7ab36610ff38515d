/*
 * Holds one shared composable header for an import list.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsImportWizardKt {
    /**
     * The LazyItemScope receiver lets it be emitted as a lazy list item, styled with the theme's
     * titleMedium typography.
     */
    internal val notAddedHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Not added",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
