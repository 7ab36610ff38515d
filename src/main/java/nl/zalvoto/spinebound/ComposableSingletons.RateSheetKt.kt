/*
 * Keeps the clear-rating label as one shared lambda. Its RowScope receiver fits a row-shaped
 * content slot.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRateSheetKt {
  internal val clearRatingLabel: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "Clear rating") }
}
