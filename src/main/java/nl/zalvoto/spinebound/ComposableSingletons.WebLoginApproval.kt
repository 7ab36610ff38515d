/*
 * Holds the web login approval texts as top-level composable lambdas created once; the button
 * texts take a RowScope receiver, while the code field label takes none.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambda-literal singletons. */

@Suppress("ktlint:standard:property-naming")
val webDoneLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        // None of these texts sets a colour, so each uses the surrounding content colour.
        Text("Done")
    }

@Suppress("ktlint:standard:property-naming")
val webCancelLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Cancel")
    }

@Suppress("ktlint:standard:property-naming")
val webCodeLabel: @Composable() (() -> Unit) =
    @Composable {
        Text("Code from the page")
    }

@Suppress("ktlint:standard:property-naming")
val webScanLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Scan QR code")
    }
