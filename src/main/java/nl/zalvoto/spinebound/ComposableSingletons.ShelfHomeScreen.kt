package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable

/** Lambda-literal singletons. */

@Suppress("ktlint:standard:property-naming")
val shelfHomeEmptyContent: @Composable() (() -> Unit) =
    @Composable {
        // Intentionally renders nothing.
    }
