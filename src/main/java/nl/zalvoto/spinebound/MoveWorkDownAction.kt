/*
 * Wraps a downward move as a no-argument callback that runs inside the given coroutine scope.
 */
package nl.zalvoto.spinebound

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import nl.zalvoto.spinebound.shared.Library

// Moves a work one position down within a collection.
internal class MoveWorkDownAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val library: Library,
    private val collectionId: String,
    private val workId: String,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the move runs asynchronously and is dropped if the scope is cancelled.
        scope.launch { library.moveInCollection(collectionId, workId, 1) }
    }
}
