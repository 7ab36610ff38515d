/*
 * Wraps removing one work from one collection as a callback with no arguments.
 */
package nl.zalvoto.spinebound

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library

internal class RemoveWorkAction(
    private val scope: CoroutineScope,
    private val library: Library,
    private val collectionId: String,
    private val workId: String,
) : () -> Unit {
    override fun invoke() {
        // Starts the removal in scope without waiting, so invoke returns before it finishes.
        scope.launch { removeWorkFromCollection(library, collectionId, workId) }
    }
}
