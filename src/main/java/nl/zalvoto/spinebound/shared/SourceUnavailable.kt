/*
 * Exception that carries only a message text, with no cause attached.
 */
package nl.zalvoto.spinebound.shared

class SourceUnavailable(message: String) : Exception(message)
