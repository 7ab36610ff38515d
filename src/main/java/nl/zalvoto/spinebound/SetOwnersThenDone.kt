package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.OwnerChange
import nl.zalvoto.spinebound.shared.ShelfItem

/** Applies the owner change to the selection, then calls [onDone]. Owners belong to copies, so this goes by
 *  copy ids rather than work ids. */
internal suspend fun setOwnersThenDone(
    library: Library,
    selected: List<ShelfItem>,
    onDone: () -> Unit,
    mode: OwnerChange,
    picked: Set<String>,
) {
    // Copy ids, so two copies of one work stay separate; mode and picked are read once here.
    library.setOwners(selected.map { it.copy.id }.toSet(), mode, picked)
    onDone()
}
