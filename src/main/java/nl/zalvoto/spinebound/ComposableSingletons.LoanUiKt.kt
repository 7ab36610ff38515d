/*
 * Keeps the fixed text labels for the loan screens as composable lambdas that are created once
 * with the object, so every caller shares the same instance. Labels with a RowScope receiver fit
 * row-shaped content slots, and the others take no receiver.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLoanUiKt {
  /**
   * The RowScope receiver lets this lambda be passed where a row content slot is expected. Its
   * colour comes from Night.
   */
  internal val okLabel: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "OK", color = Night.candle) }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "Cancel", color = Night.muted) }

  internal val anyoneNoAccountLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Anyone — just a name, no account") }

  internal val noteLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Note (optional)") }

  internal val borrowedFromLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Borrowed from") }

  /**
   * Same text as anyoneNoAccountLabel, but a separate instance.
   */
  internal val anyoneNoAccountLabel2: @Composable() () -> Unit =
      @Composable { Text(text = "Anyone — just a name, no account") }

  internal val editLoanLabel: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "Edit loan", color = Night.candle) }
}
