/*
 * Keeps a newest-first scan history that survives state saving by flattening each entry into seven
 * strings and rebuilding it from chunks of seven.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.saveable.Saver

const val RECENT_SCANS_VISIBLE = 3

val recentScansSaver: Saver<List<RecentScan>, List<String>> = Saver(
    save = { list ->
        list.flatMap {
            // Null covers are saved as empty strings, so an empty URL or hash restores as null.
            listOf(
                it.id, it.title, it.author,
                it.coverUrl.orEmpty(),
                it.coverHash.orEmpty(),
                it.status.name,
                it.flagged.toString(),
            )
        }
    },
    restore = { flat ->
        flat.chunked(7).map {
            RecentScan(
                id = it[0],
                title = it[1],
                author = it[2],
                coverUrl = it[3].ifEmpty { null },
                coverHash = it[4].ifEmpty { null },
                status = ScanStatus.valueOf(it[5]),
                flagged = it[6].toBoolean(),
            )
        }
    },
)

fun List<RecentScan>.pushed(entry: RecentScan): List<RecentScan> {
    // Pushing an existing id moves it to the front instead of duplicating it; nothing here caps
    // the length.
    return listOf(entry) + filter { it.id != entry.id }
}
