/*
 * Holds the button labels and the notes placeholder for a book's detail view as composable lambdas
 * stored once in an object, so every reference returns the same instance.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBookDetailSections {
  /**
   * The RowScope receiver lets each label fill slots that take row content, as Material 3 button
   * bodies do.
   */
  internal val editLabel: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Edit",
            color = Night.candle,
        )
      }

  /**
   * The placeholder has no receiver because its slot takes plain composable content.
   */
  internal val notesPlaceholder: @Composable () -> Unit =
      {
        Text(text = "A quote, a thought, who recommended it…")
      }

  internal val deleteLabel: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Delete",
            color = Night.error,
        )
      }

  internal val cancelLabel: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Cancel",
            color = Night.muted,
        )
      }

  internal val saveLabel: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Save",
            color = Night.candle,
        )
      }
}
