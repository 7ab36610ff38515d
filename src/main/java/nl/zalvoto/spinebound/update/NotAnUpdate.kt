package nl.zalvoto.spinebound.update

import java.io.IOException

/**
 * IOException with a message supplied by the caller, given its own type so handlers can catch this
 * case separately.
 */
class NotAnUpdate(message: String) : IOException(message)
