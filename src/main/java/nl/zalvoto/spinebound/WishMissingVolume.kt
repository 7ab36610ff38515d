package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.CatalogueVolume
import nl.zalvoto.spinebound.shared.HardcoverVolume
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesSummary

/**
 * Wishes a volume and, if the catalogue knew it, first keeps its details on the series.
 */
internal suspend fun wishMissingVolume(
  known: CatalogueVolume?,
  library: Library,
  summary: SeriesSummary,
  number: Int,
  readerId: String,
) {
  // Saved first, so the series already holds the title, authors and ISBN when the wish is
  // recorded.
  if (known != null) {
    library.saveGapVolumes(
      summary.series.id,
      listOf(
        HardcoverVolume(
          number,
          known.title,
          known.authors,
          null,
          known.isbn13?.let { Isbn.parse(it) },
        )
      ),
    )
  }
  // Runs even when known is null.
  library.wishVolume(summary.series.id, number, setOf(readerId))
}
