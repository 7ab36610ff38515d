package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `lambda1115920926`: @Composable (() -> Unit) = { Text("Series") }

internal val `lambda-1187290482`: @Composable (() -> Unit) = { Text("Title") }

/**
 * The label itself tells users this field may stay empty.
 */
internal val `lambda831875475`: @Composable (() -> Unit) = { Text("ISBN (optional)") }

internal val `lambda-628480678`: @Composable (() -> Unit) = { Text("Books in the box") }

/**
 * The muted colour sets Cancel apart from the candle action style.
 */
internal val `lambda665697517`: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.muted) }
