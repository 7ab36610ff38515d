/*
 * Shares fixed RowScope content lambdas, each a Text label colored from the Night palette, for
 * buttons to reuse as their content.
 */
@file:Suppress("SpellCheckingInspection")

package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWishlistScreenKt {
  internal val openInShopLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Open in shop",
      color = Night.secondary,
    )
  }

  /**
   * Uses Night.muted rather than the secondary color of the shop label.
   */
  internal val removeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Remove",
      color = Night.muted,
    )
  }
}
