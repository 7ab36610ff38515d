/*
 * Passes one key and value straight to setState within the transaction scope.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

internal suspend fun TransactionScope<Unit>.setSyncState(key: String, value: String) {
    run { setState(key, value) }
}
