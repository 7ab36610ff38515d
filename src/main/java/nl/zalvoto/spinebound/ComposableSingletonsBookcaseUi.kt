/*
 * Stores four bookcase action labels as shared composable lambdas, all drawn with the same candle
 * colour and action text style, so every reference reuses one stored instance.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBookcaseUi {
  /**
   * The RowScope receiver makes each label usable as row content, matching slots such as Material
   * 3 button bodies.
   */
  internal val editShelvesLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Edit shelves",
      color = Night.candle,
      style = Type.action,
    )
  }

  internal val sortIntoShelvesLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Sort into shelves",
      color = Night.candle,
      style = Type.action,
    )
  }

  internal val resetLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Reset",
      color = Night.candle,
      style = Type.action,
    )
  }

  internal val openLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Open",
      color = Night.candle,
      style = Type.action,
    )
  }
}
