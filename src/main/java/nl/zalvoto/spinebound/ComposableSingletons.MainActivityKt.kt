/*
 * Keeps a name label and a composable that draws nothing as shared instances for content slots.
 */
package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
  internal val yourNameLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Your name") }

  internal val emptyContent: @Composable() () -> Unit = @Composable { }
}
