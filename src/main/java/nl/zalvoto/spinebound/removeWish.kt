package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Wish

/** Drop [wish]'s item from the wishlist. */
internal suspend fun removeWish(
  library: Library,
  wish: Wish,
) = library.removeWish(wish.item.id)
