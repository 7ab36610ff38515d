/*
 * Keeps the filter sheet's handle bar and reset label as composable lambdas held once in an
 * object, so each reference returns the same instance.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBooksFilterSheet {
  internal val sheetHandle: @Composable () -> Unit = @Composable {
    // Padding comes before size, so the 12 dp above and 4 dp below sit outside the 40 by 4 dp bar.
    // Clip comes before background, so the fill takes the 2 dp corners, which are half the height
    // and give round ends.
    Box(
      modifier = Modifier
        .padding(
          top = 12.dp,
          bottom = 4.dp,
        )
        .size(
          width = 40.dp,
          height = 4.dp,
        )
        .clip(
          RoundedCornerShape(2.dp)
        )
        .background(Night.outline),
    )
  }

  /**
   * This reset label uses the theme's bodyMedium style rather than a custom text style.
   */
  internal val resetLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Reset",
      color = Night.candle,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}
