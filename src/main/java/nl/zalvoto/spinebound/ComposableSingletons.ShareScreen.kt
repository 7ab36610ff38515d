/*
 * Keeps the share screen's search hint as one top-level composable lambda, created once and
 * reused.
 */
package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambda-literal singletons. */

@Suppress("ktlint:standard:property-naming")
val shareSearchHint: @Composable() (() -> Unit) =
    @Composable {
        Text("Title, author or ISBN")
    }
