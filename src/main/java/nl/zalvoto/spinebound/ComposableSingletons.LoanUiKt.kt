package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance per label serves every call and
 * recomposition.
 */
internal object ComposableSingletonsLoanUiKt {
  /**
   * The RowScope receiver means these run only inside a row-scoped slot, unlike the plain labels
   * below.
   */
  internal val `lambda$-1263820463`: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "OK", color = Night.candle) }

  internal val `lambda$738065807`: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "Cancel", color = Night.muted) }

  internal val `lambda$1061407814`: @Composable() () -> Unit =
      @Composable { Text(text = "Anyone — just a name, no account") }

  internal val `lambda$-1805859088`: @Composable() () -> Unit =
      @Composable { Text(text = "Note (optional)") }

  internal val `lambda$1805326283`: @Composable() () -> Unit =
      @Composable { Text(text = "Borrowed from") }

  /**
   * Same text as lambda$1061407814, but a separate instance.
   */
  internal val `lambda$2044610584`: @Composable() () -> Unit =
      @Composable { Text(text = "Anyone — just a name, no account") }

  internal val `lambda$-1816777233`: @Composable() (RowScope.() -> Unit) =
      @Composable { Text(text = "Edit loan", color = Night.candle) }
}
