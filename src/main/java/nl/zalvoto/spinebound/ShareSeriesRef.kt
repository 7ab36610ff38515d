/*
 * Hands an Isbn and its series hints to HouseholdSync.shareSeries as a two-argument function that
 * returns nothing.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.SeriesHint

class ShareSeriesRef(private val sync: HouseholdSync) : (Isbn, List<SeriesHint>) -> Unit {
    override fun invoke(isbn: Isbn, hints: List<SeriesHint>) {
        sync.shareSeries(isbn, hints)
    }
}
