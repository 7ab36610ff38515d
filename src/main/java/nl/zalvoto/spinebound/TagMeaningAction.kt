/*
 * Callback taking an ImportTag; each call builds a SetTagMeaningCopy bound to this action's runId
 * and hands its suspend invoke to launch.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer

class TagMeaningAction(
  private val launch: (suspend () -> Unit) -> Unit,
  private val importer: Importer,
  private val runId: String,
) : (ImportTag) -> Unit {

  override operator fun invoke(tag: ImportTag) {
    val command = SetTagMeaningCopy(
      importer,
      tag,
      runId
    )
    launch(command::invoke)
  }
}
