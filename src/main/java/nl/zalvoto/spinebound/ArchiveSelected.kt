/*
 * Hands the selected ids, the reason and the optional note to the library's archiveAll in one
 * call.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.RemovalReason

internal suspend fun archiveSelected(
    library: Library,
    selectedIds: Set<String>,
    reason: RemovalReason,
    note: String?,
) {
    library.archiveAll(selectedIds, reason, note)
}
