/*
 * Holds two fixed Text labels as RowScope lambdas on a singleton object, colored from the Night
 * palette, for use as button content.
 */
@file:Suppress("SpellCheckingInspection")

package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWorkScreenKt {
  internal val openInShopLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Open in shop",
      color = Night.secondary,
    )
  }

  /**
   * Muted tint, unlike the secondary-colored shop label.
   */
  internal val removeFromWishlistLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Remove from wishlist",
      color = Night.muted,
    )
  }
}
