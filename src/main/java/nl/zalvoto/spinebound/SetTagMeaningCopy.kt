package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer

class SetTagMeaningCopy(
  private val repository: Importer,
  private val tagMeaning: ImportTag,
  private val execution: String
) {
  suspend operator fun invoke() {
    // Stores a copy of the given tag bound to this execution.
    repository.setTagMeaning(tagMeaning.copy(execution))
  }
}
