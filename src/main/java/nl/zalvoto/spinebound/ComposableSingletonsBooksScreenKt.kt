package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels with a RowScope receiver, so they fit row-shaped slots such as button content.
 */
internal val `lambda-603994522`: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.candle, style = Type.action) }

internal val `lambda1192778726`: @Composable RowScope.() -> Unit = { Text(text = "Enter ISBN", color = Night.candle, style = Type.action) }

internal val `lambda-740879581`: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Night.muted) }

internal val `lambda-264364031`: @Composable RowScope.() -> Unit = { Text(text = "Select", color = Night.candle, style = Type.action) }

internal val `lambda113659877`: @Composable RowScope.() -> Unit = { Text(text = "Delete", color = Night.error) }

/**
 * This text tells users that only copies are removed, so it must stay in step with what delete
 * does.
 */
internal val `lambda-1468907427`: @Composable (() -> Unit) = { Text("This cannot be undone. Books other readers still have history or notes on stay; only the copies go.") }
