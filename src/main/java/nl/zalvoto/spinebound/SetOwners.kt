/*
 * Suspend command that passes the given keys and owner set to importer.setOwners unchanged.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Importer

class SetOwners(
  private val importer: Importer,
  private val keys: List<String>,
  private val owners: Set<String>,
) {
  suspend operator fun invoke() {
    importer.setOwners(keys, owners)
  }
}
