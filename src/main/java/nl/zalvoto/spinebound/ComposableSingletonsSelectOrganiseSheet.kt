/*
 * Keeps the select-and-organise sheet's fixed pieces as shared composable lambdas: two cancel
 * labels, an add icon and a tag placeholder.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object ComposableSingletonsSelectOrganiseSheet {
    @JvmField
    val firstCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.candle) }
    /**
     * The path draws a plus, with vertical and horizontal strokes crossing at 12,12, drawn 16 dp
     * in size.
     */
    @JvmField
    val addIcon: @Composable () -> Unit = { StrokeIcon(color = Night.text, paths = listOf("M12 5v14M5 12h14"), size = 16.dp) }
    @JvmField
    val tagPlaceholder: @Composable () -> Unit = { Text("Tag, e.g. cozy") }
    @JvmField
    val secondCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Night.candle) }
}
