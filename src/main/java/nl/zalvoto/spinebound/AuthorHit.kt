package nl.zalvoto.spinebound

/** A matched author and how many of the books they wrote. */
internal data class AuthorHit(val name: String, val books: Int)
