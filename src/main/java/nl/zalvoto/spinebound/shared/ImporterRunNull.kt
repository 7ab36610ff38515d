/*
 * A shared no-argument function object that always returns null.
 */
package nl.zalvoto.spinebound.shared

internal object Importer_runNull : () -> Nothing? { override fun invoke(): Nothing? = null }
