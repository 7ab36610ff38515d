package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas that capture no state, so each instance is created once and reused on
 * every recomposition.
 */
internal object ComposableSingletonsBoxSetUi {
  /**
   * The RowScope receiver lets this fill a Row-based slot, such as button content.
   */
  internal val `lambda$1729167099`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Dissolve",
      color = Night.error,
    )
  }

  internal val `lambda$1798814973`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = Night.candle,
    )
  }

  internal val `lambda$-1582070654`: @Composable () -> Unit = {
    Text(
      text = "Dissolve this box?",
    )
  }

  internal val `lambda$-1727073703`: @Composable () -> Unit = {
    Text(
      text = "Box title",
    )
  }

  internal val `lambda$-1022820080`: @Composable () -> Unit = {
    Text(
      text = "Box ISBN (optional)",
    )
  }

  internal val `lambda$-1730321028`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = Night.candle,
    )
  }
}
