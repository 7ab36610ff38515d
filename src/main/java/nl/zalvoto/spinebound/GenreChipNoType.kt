/*
 * Maps every genre to null; Nothing? allows no other result.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Genre

internal object GenreChipNoType : Function1<Genre, Nothing?> {
    override fun invoke(value: Genre): Nothing? = null
}
