/*
 * Keeps the field labels for entering a book by hand as shared composable lambdas, each created
 * once with the object and reused by every caller.
 */
package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsManualBookKt {
  /**
   * None of these labels sets a colour, so each Text takes the colour supplied by its
   * surroundings.
   */
  internal val yearLabel: @Composable() () -> Unit = @Composable { Text(text = "Year") }

  internal val isbnOptionalLabel: @Composable() () -> Unit =
      @Composable { Text(text = "ISBN (optional)") }

  internal val bookNumberInSeriesLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Book number in the series") }

  internal val pagesLabel: @Composable() () -> Unit = @Composable { Text(text = "Pages") }

  internal val titleLabel: @Composable() () -> Unit = @Composable { Text(text = "Title") }

  internal val languageLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Language") }

  internal val originalTitleLabel: @Composable() () -> Unit =
      @Composable { Text(text = "Original title") }
}
