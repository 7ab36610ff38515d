/*
 * Keeps one shared Cancel label lambda for a removal confirmation, drawn in the Night.muted
 * colour.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConfirmRemove {
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = Night.muted,
    )
  }
}
