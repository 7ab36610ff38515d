package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesSummary

/**
 * Adds each checked volume to the series wishlist, then clears the wishing flag.
 */
internal suspend fun wishVolumes(
  toWish: List<Int>,
  library: Library,
  summary: SeriesSummary,
  member: Member,
  wishing: MutableState<Boolean>,
) {
  toWish.forEach { library.wishVolume(summary.series.id, it, setOf(member.id)) }
  // Cleared only after every wish returns; if one throws, the flag stays set.
  wishing.value = false
}
