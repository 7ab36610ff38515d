package nl.zalvoto.spinebound

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Field labels captured as stateless shared lambdas, so passing them allocates nothing per
 * recomposition.
 */
internal object ComposableSingletonsManualBookKt {
  internal val `lambda$969568125`: @Composable() () -> Unit = @Composable { Text(text = "Year") }

  /**
   * Only ISBN is labelled optional here.
   */
  internal val `lambda$-1446152770`: @Composable() () -> Unit =
      @Composable { Text(text = "ISBN (optional)") }

  internal val `lambda$420555904`: @Composable() () -> Unit =
      @Composable { Text(text = "Book number in the series") }

  internal val `lambda$-512798433`: @Composable() () -> Unit = @Composable { Text(text = "Pages") }

  internal val `lambda$2088907384`: @Composable() () -> Unit = @Composable { Text(text = "Title") }

  internal val `lambda$982347494`: @Composable() () -> Unit =
      @Composable { Text(text = "Language") }

  internal val `lambda$1353910241`: @Composable() () -> Unit =
      @Composable { Text(text = "Original title") }
}
