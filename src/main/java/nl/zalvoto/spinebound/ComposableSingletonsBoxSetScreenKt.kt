/*
 * Provides fixed Text composables for the box set screen's series, title, optional ISBN and
 * books-in-the-box labels, plus a cancel label, each built once as a top-level value.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val boxSetSeriesLabel: @Composable (() -> Unit) = { Text("Series") }

internal val boxSetTitleLabel: @Composable (() -> Unit) = { Text("Title") }

internal val boxSetIsbnOptionalLabel: @Composable (() -> Unit) = { Text("ISBN (optional)") }

internal val boxSetBooksInBoxLabel: @Composable (() -> Unit) = { Text("Books in the box") }

/**
 * The RowScope receiver lets it serve as button content, styled muted like the books screen's
 * dialog cancel label.
 */
internal val boxSetCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.muted) }
