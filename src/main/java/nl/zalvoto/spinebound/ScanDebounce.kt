package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Isbn

/**
 * Short-window suppression of the same ISBN-13 re-firing on successive bulk frames.
 *
 * Two controls are applied per frame via [acceptFrame]:
 * - [windowMs]: a short per-ISBN look-back window (3 s default) so a book can be
 *   rescanned after the interval.
 * - settleMs: after a capture fires, no capture is surfaced for the next settleMs ms.
 */
class ScanDebounce(private val windowMs: Long = 3000) {
    /**
     * Keyed by isbn13, so raw values that parse to one ISBN share a cooldown.
     */
    private val lastSeen = mutableMapOf<String, Long>()
    /** Time in ms until which all capture is suppressed. */
    private var settledUntil: Long = 0

    /**
     * Check a single raw string (no settle gate).
     *
     * Returns the parsed [Isbn] once per [windowMs]; `null` for a non-ISBN value
     * or one seen within the window. Per-ISBN cooldown only; for frame-aware input
     * with a settle gate use [acceptFrame] instead.
     */
    fun accept(raw: String, nowMs: Long): Isbn? {
        val isbn = Isbn.parse(raw) ?: return null
        // Stamped even when rejected, so a code held in view never re-fires: with 3000 ms, hits at
        // 0, 2000 and 4000 accept only the first.
        val last = lastSeen.put(isbn.isbn13, nowMs)
        return if (last == null || nowMs - last >= windowMs) isbn else null
    }

    /**
     * Process one scan frame (one or more raw values).
     *
     * @param raws       Raw barcode strings from the current frame.
     * @param nowMs      Current time in milliseconds.
     * @param settleMs   Cooldown window after a capture (0 = disabled).
     * @return The first accepted [Isbn] in the frame, or `null` when suppressed.
     */
    fun acceptFrame(raws: List<String>, nowMs: Long, settleMs: Long = 0): Isbn? {
        // Whether the frame arrived inside the settle window.
        val settling = nowMs < settledUntil
        // Process every decodable value against the per-ISBN cooldown so lastSeen
        // stays up to date even while settling; the returned value is the first hit.
        val accepted = raws.mapNotNull { accept(it, nowMs) }
        // Unparseable strings count as rejected too.
        val rejectedAny = raws.size > accepted.size
        val captured = accepted.firstOrNull()
        // A capture made while settling is dropped but keeps its lastSeen stamp. settleMs 0 sets
        // settledUntil to nowMs, so no later frame is suppressed.
        if (captured != null && !settling) {
            // Entering a new settle window after a fresh capture.
            settledUntil = nowMs + settleMs
        } else if (rejectedAny && settleMs > 0 && settling) {
            // A dedup-rejected value appeared while already in the settle window:
            // extend the window.
            settledUntil = nowMs + settleMs
        }
        // While the settle window was active do not surface any new captures.
        return if (settling) null else captured
    }
}
