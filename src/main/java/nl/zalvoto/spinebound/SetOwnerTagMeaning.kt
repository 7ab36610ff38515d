/*
 * Records a tag as meaning OWNER for one import run, linked to the member that onNewMember returns
 * for that tag.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.TagMeaning

class SetOwnerTagMeaning(
  private val importer: Importer,
  private val runId: String,
  private val tag: String,
  private val onNewMember: suspend (String) -> Member,
) {
  suspend operator fun invoke() {
    val meaning = TagMeaning.OWNER
    // This must finish before the store, because the stored ImportTag needs the member's id.
    val member = onNewMember(tag)
    val id = member.id
    importer.setTagMeaning(ImportTag(runId, tag, meaning, id))
  }
}
