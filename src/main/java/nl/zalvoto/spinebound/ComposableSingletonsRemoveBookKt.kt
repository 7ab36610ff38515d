/*
 * Holds fixed text labels as composable values, so each use refers to one shared lambda. Most take
 * a RowScope receiver to fit button-like content slots. Colors come from Night: muted for
 * cancelling, error for deleting, candle for archiving and restoring.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRemoveBookKt {
  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel", color = Night.muted)
  }

  /**
   * Renders exactly like cancelLabel.
   */
  internal val cancelLabel2: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel", color = Night.muted)
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete", color = Night.error)
  }

  /**
   * The trailing ellipsis is what sets this apart from confirmDeletePermanentlyLabel, which shows
   * the same words without it.
   */
  internal val deletePermanentlyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete permanently…", color = Night.error)
  }

  internal val archiveLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Archive", color = Night.candle)
  }

  internal val confirmDeletePermanentlyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete permanently", color = Night.error)
  }

  internal val restoreLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Restore", color = Night.candle)
  }

  /**
   * Having no RowScope receiver lets this go where a plain composable is expected.
   */
  internal val noteLabel: @Composable () -> Unit = @Composable {
    Text(text = "Note (optional)")
  }
}
