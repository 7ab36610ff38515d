package nl.zalvoto.spinebound.shared

/** One POST to an outside service. */
interface HttpPost {
    /** The body of the answer to [body] posted to [url] with [headers]; a non-2xx answer throws [HttpStatusException]. */
    suspend fun post(url: String, headers: Map<String, String>, body: String?): String
}
