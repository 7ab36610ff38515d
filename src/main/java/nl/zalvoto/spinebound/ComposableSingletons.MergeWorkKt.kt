/*
 * Keeps the search field's placeholder text as one shared composable lambda that is created once.
 */
package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMergeWorkKt {
  internal val searchPlaceholder: @Composable() () -> Unit =
      @Composable { Text(text = "Search title or author") }
}
