/*
 * Maps every medium to null; Nothing? allows no other result.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Medium

internal object MediumChipNoType : Function1<Medium, Nothing?> {
    override fun invoke(value: Medium): Nothing? = null
}
