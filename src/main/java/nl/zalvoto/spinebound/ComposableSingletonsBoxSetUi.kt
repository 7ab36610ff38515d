/*
 * Holds fixed composable text lambdas for a box-set dialog and its fields, each created once as an
 * object field so every caller shares the same instance.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBoxSetUi {
  /**
   * The RowScope receiver fits row-shaped content slots such as button bodies; the text is tinted
   * with Night.error.
   */
  internal val dissolveLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Dissolve",
      color = Night.error,
    )
  }

  internal val dissolveCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = Night.candle,
    )
  }

  internal val dissolveTitle: @Composable () -> Unit = {
    Text(
      text = "Dissolve this box?",
    )
  }

  internal val boxTitleLabel: @Composable () -> Unit = {
    Text(
      text = "Box title",
    )
  }

  internal val boxIsbnLabel: @Composable () -> Unit = {
    Text(
      text = "Box ISBN (optional)",
    )
  }

  /**
   * Same text and colour as dissolveCancelLabel, but kept as a separate instance.
   */
  internal val groupCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = Night.candle,
    )
  }
}
