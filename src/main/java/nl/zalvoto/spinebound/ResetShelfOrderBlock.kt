/*
 * A suspend block that resets one shelf's order in the library.
 */
package nl.zalvoto.spinebound

import kotlinx.coroutines.CoroutineScope

import nl.zalvoto.spinebound.shared.Library

private class ResetShelfOrderBlock(
  private val library: Library,
  private val id: String
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Any failure is caught and discarded.
    runCatching { library.resetShelfOrder(id) }
  }
}
