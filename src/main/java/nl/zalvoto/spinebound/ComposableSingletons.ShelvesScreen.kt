/*
 * Supplies the shelves screen's fixed composable pieces as top-level lambdas, each created once
 * and shared by every use: a blank spacer, an empty content lambda, labels and row-scoped button
 * texts.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lambda-literal singletons. */

@Suppress("ktlint:standard:property-naming")
val shelvesSpacer: @Composable() (() -> Unit) =
    @Composable {
        // Reserves a box 44 dp wide and rowHeight tall without drawing anything.
        Spacer(Modifier.size(44.dp, rowHeight))
    }

@Suppress("ktlint:standard:property-naming")
val shelvesEmptyContent: @Composable() (() -> Unit) =
    @Composable {
        // Intentionally renders nothing.
    }

@Suppress("ktlint:standard:property-naming")
val shelvesNameLabel: @Composable() (() -> Unit) =
    @Composable {
        Text("Shelf name")
    }

@Suppress("ktlint:standard:property-naming")
val shelvesDeleteLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Delete shelf", color = Night.error)
    }

/**
 * Renders the same text as shelvesNameLabel but is a separate value, so editing one leaves the
 * other unchanged.
 */
@Suppress("ktlint:standard:property-naming")
val shelvesNameLabelDialog: @Composable() (() -> Unit) =
    @Composable {
        Text("Shelf name")
    }

@Suppress("ktlint:standard:property-naming")
val shelvesAddLabel: @Composable() (RowScope.() -> Unit) =
    @Composable {
        Text("Add shelf", color = Night.candle)
    }
