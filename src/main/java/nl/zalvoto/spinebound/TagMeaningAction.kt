package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer

class TagMeaningAction(
  private val launch: (suspend () -> Unit) -> Unit,
  private val repository: Importer,
  private val execution: String,
) : (ImportTag) -> Unit {

  /**
   * Each call builds a new command for the given tag and only schedules it.
   */
  override operator fun invoke(meaning: ImportTag) {
    val command = SetTagMeaningCopy(
      repository,
      meaning,
      execution
    )
    launch(command::invoke)
  }
}
