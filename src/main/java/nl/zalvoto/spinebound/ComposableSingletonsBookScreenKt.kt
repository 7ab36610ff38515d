/*
 * Holds composable lambdas that each draw one fixed Text, for the book screen to pass as content
 * slots. Each lambda is built once, when the object is first used, and the same instance is
 * returned on every read. Lambdas that take a RowScope receiver fit row-shaped slots such as
 * Material3 button content. Lambdas without a receiver fit plain slots such as a dialog title or a
 * menu item's text.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed texts used by the book screen's buttons, dialogs and menus.
internal object ComposableSingletonsBookScreenKt {
  /**
   * The RowScope receiver matches a button's content slot, and the error color marks the clearing
   * action as destructive.
   */
  internal val confirmClearStatusLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", color = Night.error)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Night.muted)
  }

  /**
   * These dialog texts have no receiver because a dialog's title and text slots take a plain
   * composable.
   */
  internal val clearStatusTitle: @Composable () -> Unit = {
    Text("Clear the status?")
  }

  internal val clearStatusMessage: @Composable () -> Unit = {
    Text("This read and its start date are removed. Finished reads stay.")
  }

  internal val editDetailsLabel: @Composable () -> Unit = {
    Text("Edit book details")
  }

  internal val findCoverLabel: @Composable () -> Unit = {
    Text("Find cover…")
  }

  internal val copyCoverLabel: @Composable () -> Unit = {
    Text("Cover of this copy…")
  }

  internal val genresTagsCollectionsLabel: @Composable () -> Unit = {
    Text("Genres, tags & collections")
  }

  internal val addToCollectionLabel: @Composable () -> Unit = {
    Text("Add to collection")
  }

  internal val seriesLabel: @Composable () -> Unit = {
    Text("Series")
  }

  internal val mergeWithLabel: @Composable () -> Unit = {
    Text("Merge with…")
  }

  internal val formatLabel: @Composable () -> Unit = {
    Text("Format…")
  }

  internal val addAnotherCopyLabel: @Composable () -> Unit = {
    Text("Add another copy")
  }

  internal val setShelfLabel: @Composable () -> Unit = {
    Text("Set a shelf")
  }

  internal val lendLabel: @Composable () -> Unit = {
    Text("Lend it out")
  }

  internal val splitBoxSetLabel: @Composable () -> Unit = {
    Text("Split box set…")
  }

  internal val addToBoxLabel: @Composable () -> Unit = {
    Text("Add to box…")
  }

  internal val removeFromBoxLabel: @Composable () -> Unit = {
    Text("Remove from box")
  }

  /**
   * This has the same text and color as removeFromLibraryLabel, but it has no RowScope receiver,
   * so it fits a menu item's text slot, where the button version cannot go.
   */
  internal val removeFromLibraryMenuLabel: @Composable () -> Unit = {
    Text("Remove from library…", color = Night.error)
  }

  internal val isbnLabel: @Composable () -> Unit = {
    Text("ISBN")
  }

  internal val editGenresTagsCollectionsLabel: @Composable RowScope.() -> Unit = {
    Text("Edit genres, tags & collections", color = Night.candle)
  }

  /**
   * This is the only label that also sets a text style, Type.action, on top of its color.
   */
  internal val showOnBookcaseLabel: @Composable RowScope.() -> Unit = {
    Text("Show on bookcase", color = Night.candle,
        style = Type.action)
  }

  internal val removeFromLibraryLabel: @Composable RowScope.() -> Unit = {
    Text("Remove from library…", color = Night.error)
  }

  internal val readAgainLabel: @Composable RowScope.() -> Unit = {
    Text("Read again", color = Night.candle)
  }

  internal val noStatusLabel: @Composable RowScope.() -> Unit = {
    Text("No status", color = Night.candle)
  }

  internal val rateLabel: @Composable RowScope.() -> Unit = {
    Text("Rate", color = Night.candle)
  }

  /**
   * The candle color matches the other status and reading actions above.
   */
  internal val addPastReadLabel: @Composable RowScope.() -> Unit = {
    Text("Add a past read", color = Night.candle)
  }
}
