package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.SearchResult

// Run the online search for `q` and store the query together with its result
// in the online slot.
private suspend fun runOnlineSearch(
    q: String,
    searchOnline: suspend (String) -> SearchResult,
    online: MutableState<OnlineState?>,
) {
    val result = searchOnline(q)
    // Written only after the search returns; if it throws, the previous state stays.
    online.value = OnlineState(q, result)
}
