package nl.zalvoto.spinebound

import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.CoverCandidate
import nl.zalvoto.spinebound.shared.coverUrlKey
import nl.zalvoto.spinebound.shared.dedupeCovers

/** One iteration of [findCovers]: fetch one cover through the gate, drop
 * duplicates, mark the cover in use, then hand it along. */
internal suspend fun findCoversStep(
    gate: Semaphore,
    seenHashes: MutableSet<String>,
    currentKey: String?,
    candidate: CoverCandidate,
    onTile: (CoverTile) -> Unit,
    // Counts fetches that failed with an IOException.
    networkFailures: Ref.IntRef,
) {
    // The permit is taken outside try, so finally releases only a permit that was acquired.
    gate.acquire()
    val fetched = try {
        withContext(Dispatchers.Default) { fetchTile(candidate) }
    } catch (_: IOException) {
        // Only an IOException is counted and dropped; any other exception propagates after the
        // release.
        networkFailures.element++
        null
    } finally {
        // The permit covers just the fetch, not dedupe or the onTile callback.
        gate.release()
    }
    // Skip covers already seen, compared by hash.
    val tile = fetched
        ?.takeIf { dedupeCovers(listOf(it)).isNotEmpty() && seenHashes.add(it.hash) }
        ?.item
    if (tile != null) {
        // The tile is the cover in use when either of its URLs maps to the current key.
        val isCurrent = currentKey != null &&
            listOfNotNull(candidate.url, candidate.fallbackUrl)
                .any { url -> coverUrlKey(url) == currentKey }
        onTile(
            if (isCurrent) {
                // This copies the tile with its last flag set to true.
                CoverTile(tile.candidate, tile.bytes, tile.preview, tile.width, tile.height, true)
            } else {
                tile
            }
        )
    }
}
