package nl.zalvoto.spinebound.shared

/**
 * Hybrid Logical Clock: wall-clock millis, a counter and a device tag.
 *
 * Encoded fixed-width-hex so String order = sort order.
 */
data class Hlc(val millis: Long, val counter: Int, val device: String) : Comparable<Hlc> {

    /** Fixed-width hex so lexicographic String order equals sort order. */
    override fun toString(): String =
        "${millis.toString(16).padStart(12, '0')}-${counter.toString(16).padStart(4, '0')}-$device"

    /**
     * Orders by millis, then counter, then device; this holds only while millis fits 12 hex digits
     * and counter fits 4.
     */
    override fun compareTo(other: Hlc): Int = toString().compareTo(other.toString())

    /** A local event at wall-clock `now`. */
    fun tick(now: Long): Hlc = if (now > millis) Hlc(now, 0, device) else Hlc(millis, counter + 1, device)

    /** Receiving a remote event at wall-clock `now`. */
    fun receive(remote: Hlc, now: Long): Hlc {
        val max = maxOf(now, millis, remote.millis)
        // For example, local 100/3, remote 100/5 and now 90 give 100/6; a strictly newer now
        // resets the counter to 0.
        val c = when {
            max == millis && max == remote.millis -> maxOf(counter, remote.counter) + 1
            max == millis -> counter + 1
            max == remote.millis -> remote.counter + 1
            else -> 0
        }
        return Hlc(max, c, device)
    }

    companion object {
        /** The device part may itself contain '-', so only the first two separators split. */
        fun parse(text: String): Hlc {
            val p = text.split("-", limit = 3)
            return Hlc(p[0].toLong(16), p[1].toInt(16), p[2])
        }
    }
}
