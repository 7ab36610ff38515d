/*
 * Holds two RowScope action labels, Scan next and Undo, both styled with Type.action and not a
 * Night color, for button content slots.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsScanScreenKt {
  internal val scanNextLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Scan next", style = Type.action)
  }

  internal val undoLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Undo", style = Type.action)
  }
}
