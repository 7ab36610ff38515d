/*
 * Maps every reading status to null; Nothing? allows no other result.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ReadingStatus

internal object ReadingStatusNoType : Function1<ReadingStatus, Nothing?> {
    override fun invoke(value: ReadingStatus): Nothing? = null
}
