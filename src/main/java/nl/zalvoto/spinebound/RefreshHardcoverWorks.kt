package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/**
 * Refreshes every work that has no original title from Hardcover and reports how
 * many of them were refreshed.
 */
suspend fun refreshHardcoverTitles(app: SpineboundApp, running: MutableState<Boolean>, result: MutableState<String?>) {
    running.value = true
    try {
        val candidates = app.library.worksWithoutOriginalTitle()
        var filled = 0
        // Works refresh one at a time; filled counts only those reported true.
        for (work in candidates) {
            if (app.refreshFromHardcover(work.id)) filled++
        }
        result.value = "Refreshed $filled of ${candidates.size} books"
    } finally {
        running.value = false
    }
}
