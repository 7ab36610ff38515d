package nl.zalvoto.spinebound.shared

/** The cover to show for a book: its URL and image hash, either of which may be absent. */
public data class EffectiveCover(val url: String?, val hash: String?)
