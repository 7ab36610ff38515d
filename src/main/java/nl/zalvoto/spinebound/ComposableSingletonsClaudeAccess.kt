/*
 * Holds constant text lambdas for a Claude key dialog, each built once as an object field and
 * shared by every use.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsClaudeAccess {
  /**
   * Unlike the Cancel labels elsewhere, this sets no colour, so Text falls back to the surrounding
   * content colour.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  /**
   * Lambdas without a receiver suit plain slots such as a dialog title or a text field label.
   */
  internal val newKeyTitle: @Composable () -> Unit = {
    Text(
      text = "New Claude key",
    )
  }

  internal val nameLabel: @Composable () -> Unit = {
    Text(
      text = "Name",
    )
  }

  internal val copyCommandLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy command",
    )
  }

  internal val copyKeyLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy key",
    )
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Done",
    )
  }

  internal val copyItNowTitle: @Composable () -> Unit = {
    Text(
      text = "Copy it now",
    )
  }
}
