/*
 * Holds two shared composable labels colored from Night: a receiver-less title and a RowScope
 * label that fits a button's content slot.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSafeModeKt {
  internal val updateRequiredTitle: @Composable () -> Unit = @Composable {
    Text(text = "Update required", color = Night.text)
  }

  internal val laterLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Later", color = Night.muted)
  }
}
