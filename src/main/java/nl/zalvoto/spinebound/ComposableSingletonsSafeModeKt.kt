package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSafeModeKt {
  /**
   * Takes no RowScope receiver, so it fits non-row slots, unlike the Later label.
   */
  internal val lambda908295811: @Composable () -> Unit = @Composable {
    Text(text = "Update required", color = Night.text)
  }

  internal val lambda361784062: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Later", color = Night.muted)
  }
}
