package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn

/** Resolves the box set's volume lines against the library and, unless one of them is already owned, saves the set. */
internal suspend fun saveBoxSet(
    box: BookData, rows: SnapshotStateList<VolumeRow>, onDone: (List<String>) -> Unit,
    app: SpineboundApp, boxCopyId: String?, boxing: Boolean, boxWorkId: MutableState<String?>,
    resolvedNote: MutableState<Boolean>, saving: MutableState<Boolean>, seriesName: MutableState<String>,
    owners: MutableState<Set<String>>,
) {
    // Match each unresolved, checked line to an existing work by title and first author (never the box's own
    // work); a match that is already owned stops the save so the user can review the lines.
    val author = box.authors.firstOrNull()
    var resolvedAny = false
    rows.forEachIndexed { i, row ->
        if (row.volume.workId != null || !row.checked || row.title.isBlank()) return@forEachIndexed
        val found = app.library.workTitled(row.title.trim(), author)
        // A match to the box's own work is ignored, so a volume never links to the set itself.
        if (found != null && found.first.id != boxWorkId.value) {
            // Writing the copy back by index lets observers of the snapshot list see the change.
            rows[i] = row.copy(volume = row.volume.copy(workId = found.first.id, onShelf = found.second))
            // Only a match already on the shelf blocks the save; an unowned match is just linked.
            if (found.second) resolvedAny = true
        }
    }
    resolvedNote.value = resolvedAny
    // Clears the saving flag so the user can review the newly linked lines.
    if (resolvedAny) { saving.value = false; return }

    // Keep checked lines and the ones already on the shelf.
    val volumes = rows.filter { it.checked || it.volume.onShelf }.map { v ->
        val t = v.title.trim()
        // A valid typed ISBN wins over the one the volume already carries.
        val isbn = Isbn.parse(v.isbn) ?: v.volume.book.isbn
        // another is kept only when boxing and the volume is already on the shelf.
        v.volume.copy(book = v.volume.book.copy(title = t, isbn = isbn), newCopy = boxing && v.volume.onShelf && v.another)
    }
    // The list addBoxSet returns is handed straight to onDone.
    onDone(app.library.addBoxSet(seriesName.value, volumes, owners.value, shelfId = null, boxCopyId = boxCopyId, boxData = box, keepBox = boxing))
}
