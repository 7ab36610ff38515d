package nl.zalvoto.spinebound.shared

/**
 * The cover to show: the copy's own, else the work's. The URL and its [coverHash] are resolved
 * together — never mix them.
 */
fun Copy.effectiveCover(work: Work): EffectiveCover =
    if (coverUrl != null || coverHash != null) EffectiveCover(coverUrl, coverHash)
    else EffectiveCover(work.coverUrl, work.coverHash)

/**
 * Delegates with this item's own work, so a copy with no cover of its own takes that work's URL
 * and hash together.
 */
fun ShelfItem.effectiveCover(): EffectiveCover = copy.effectiveCover(work)
