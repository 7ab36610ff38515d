/*
 * Turns a tag into a no-argument callback; each call builds a SetOwnerTagMeaning command and
 * passes its suspend invoke to the supplied launch function.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.Member

class OwnerTagMeaningAction(
  private val launch: (suspend () -> Unit) -> Unit,
  private val importer: Importer,
  private val runId: String,
  private val tag: String,
  private val onNewMember: suspend (String) -> Member,
) : () -> Unit {
  override operator fun invoke() {
    val command = SetOwnerTagMeaning(
      importer,
      runId,
      tag,
      onNewMember
    )
    launch(command::invoke)
  }
}
