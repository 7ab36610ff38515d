/*
 * Provides fixed Text composables for the title and ISBN labels and the invalid-ISBN message, each
 * built once as a top-level value.
 */
package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val boxEditTitleLabel: @Composable (() -> Unit) = { Text("Title") }

internal val boxEditIsbnLabel: @Composable (() -> Unit) = { Text("ISBN") }

internal val boxEditInvalidIsbnMessage: @Composable (() -> Unit) = { Text("Not a valid ISBN") }
