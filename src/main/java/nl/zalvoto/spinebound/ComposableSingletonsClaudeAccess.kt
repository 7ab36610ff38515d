package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is a fixed lambda that captures nothing, so passing it as a slot never allocates a new
 * one.
 */
internal object ComposableSingletonsClaudeAccess {
  /**
   * No color is set, so the text takes the surrounding content color.
   */
  internal val `lambda$967887020`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  internal val `lambda$1450894641`: @Composable () -> Unit = {
    Text(
      text = "New Claude key",
    )
  }

  internal val `lambda$668711874`: @Composable () -> Unit = {
    Text(
      text = "Name",
    )
  }

  internal val `lambda$-809903058`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy command",
    )
  }

  internal val `lambda$-1839885100`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy key",
    )
  }

  internal val `lambda$-450324917`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Done",
    )
  }

  internal val `lambda$1401013941`: @Composable () -> Unit = {
    Text(
      text = "Copy it now",
    )
  }
}
