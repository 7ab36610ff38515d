/*
 * Provides two identical Retry labels in Night.starlight, each its own lambda built once in the
 * object and shared by every caller.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCoverFinder {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retry",
      color = Night.starlight,
    )
  }

  internal val retryLabel2: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retry",
      color = Night.starlight,
    )
  }
}
