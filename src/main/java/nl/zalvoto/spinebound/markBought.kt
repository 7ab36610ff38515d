package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Wish

/** Mark [wish]'s item bought on [picked] and hand the result to [onBought]. */
internal suspend fun markBought(
  library: Library,
  wish: Wish,
  picked: Set<String>,
  onBought: (String) -> Unit,
) = onBought(library.markBought(wish.item.id, picked))
