package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

/**
 * onDeleteCover runs only after deleteForeverAll returns, once for each path in its result.
 */
internal suspend fun deleteForever(
    library: Library,
    selectedIds: Set<String>,
    onDeleteCover: (String) -> Unit,
) {
    // Every cover path returned by the delete is handed to onDeleteCover.
    library.deleteForeverAll(selectedIds).forEach(onDeleteCover)
}
