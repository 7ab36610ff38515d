package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer

class SetTagMeaningCopy(
  private val importer: Importer,
  private val tag: ImportTag,
  private val runId: String
) {
  suspend operator fun invoke() {
    // Stores a copy of the given tag bound to this runId.
    importer.setTagMeaning(tag.copy(runId))
  }
}
