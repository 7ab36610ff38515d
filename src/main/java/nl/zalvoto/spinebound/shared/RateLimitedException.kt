package nl.zalvoto.spinebound.shared

/** Thrown when a rate limit or a known block prevents an API request. */
class RateLimitedException(message: String) : Exception(message)
