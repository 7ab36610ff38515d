package nl.zalvoto.spinebound

/** A sign-in the server refused or could not read, with a message a reader can act on. */
class HardcoverOAuthException(message: String) : Exception(message)
