/*
 * Holds fixed Text composables for the books screen's cancel, Enter ISBN, Select and Delete labels
 * and its delete warning, each built once as a top-level value so every use gets the same lambda
 * instance. The RowScope receiver lets a label serve directly as button content, as Material3
 * button slots expect.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val booksCancelSelectionLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.candle, style = Type.action) }

internal val booksEnterIsbnLabel: @Composable RowScope.() -> Unit = { Text(text = "Enter ISBN", color = Night.candle, style = Type.action) }

/**
 * Unlike the cancel label above, this one uses Night.muted and no Type.action style, as does the
 * Delete label with Night.error.
 */
internal val booksDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.muted) }

internal val booksSelectLabel: @Composable RowScope.() -> Unit = { Text(text = "Select", color = Night.candle, style = Type.action) }

internal val booksDeleteLabel: @Composable RowScope.() -> Unit = { Text(text = "Delete", color = Night.error) }

/**
 * No RowScope receiver, so this fits a plain composable slot rather than button content.
 */
internal val booksDeleteMessage: @Composable (() -> Unit) = { Text("This cannot be undone. Books other readers still have history or notes on stay; only the copies go.") }
