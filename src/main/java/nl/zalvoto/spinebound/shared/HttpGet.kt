package nl.zalvoto.spinebound.shared

/** One GET to an outside service, as the lookup clients make it. */
interface HttpGet {
    /**
     * The body of [url], sent with [headers]; `null` when the server answers 404. Any other non-2xx
     * answer throws [HttpStatusException].
     */
    suspend fun get(url: String, headers: Map<String, String>): String?
}
