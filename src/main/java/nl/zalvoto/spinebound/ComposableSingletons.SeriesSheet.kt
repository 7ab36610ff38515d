/*
 * Holds the series sheet's fixed text pieces as top-level composable lambdas, each built once when
 * first initialized, so every use passes the same instance. Lambdas with a RowScope receiver fit
 * row-scoped content slots; the others take no receiver.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambda-literal singletons. */

@Suppress("ktlint:standard:property-naming")
val seriesMergeLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        // Merge, Remove and Done all set Night.candle, so changing that tint means editing each
        // lambda.
        Text("Merge…", color = Night.candle)
    }

@Suppress("ktlint:standard:property-naming")
val seriesRemoveLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Remove", color = Night.candle)
    }

@Suppress("ktlint:standard:property-naming")
val seriesNameLabel: @Composable() (() -> Unit) =
    @Composable {
        Text("Series name")
    }

@Suppress("ktlint:standard:property-naming")
val seriesBookNumberHint: @Composable() (() -> Unit) =
    @Composable {
        Text("Book number (e.g. 3 or 3.5)")
    }

@Suppress("ktlint:standard:property-naming")
val seriesDoneLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Done", color = Night.candle)
    }
