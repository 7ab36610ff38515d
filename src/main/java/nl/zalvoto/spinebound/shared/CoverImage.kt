package nl.zalvoto.spinebound.shared

import java.security.MessageDigest

/**
 * The shared cover byte logic: the **max-edge ladder** that fits an encoded cover into the
 * 300 KB budget, and the SHA-256 content hash that names cover files. The ladder steps down the
 * longest edge (then quality) until one encode fits, so the published cover is always present.
 */
const val COVER_BUDGET_BYTES = 300_000

// Longest edges are tried in order; at each edge the JPEG qualities (0–100) are tried in order.
private val EDGES = listOf(1200, 900, 700, 500)
/**
 * With four edges and four qualities, up to 16 encodes run before the floor encode.
 */
private val QUALITIES = listOf(85, 75, 65, 50)

/** Content-addressed file name for a cover's bytes: `<sha256>.jpg`. */
fun coverFileName(jpeg: ByteArray): String = "${jpeg.sha256Hex()}.jpg"

/** The SHA-256 of these bytes as 64 lowercase hex digits. */
fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

/**
 * Runs the ladder: tries each edge at each quality (highest fidelity first) and returns the
 * first encode within [budget]; past the floor, returns the encode at the ladder's smallest edge
 * and quality 40 (best effort). [encode] renders the source at a given longest edge and JPEG
 * quality. [maxEdge] drops ladder edges larger than it; the defaults keep the full ladder.
 */
fun compressToBudget(
    budget: Int = COVER_BUDGET_BYTES,
    maxEdge: Int = Int.MAX_VALUE,
    encode: (edge: Int, quality: Int) -> ByteArray,
): ByteArray {
    // With maxEdge 800 the ladder is 700 then 500. Below 500 the ladder is maxEdge alone.
    val ladderEdges = EDGES.filter { it <= maxEdge }.ifEmpty { listOf(maxEdge) }
    for (edge in ladderEdges) {
        for (quality in QUALITIES) {
            val data = encode(edge, quality)
            // The first fit wins, so the result is the largest edge, then highest quality, within
            // budget.
            if (data.size <= budget) return data
        }
    }
    // Best effort: nothing fits the budget. Return the floor encode so callers
    // always have a cover to publish.
    return encode(ladderEdges.last(), 40)
}
