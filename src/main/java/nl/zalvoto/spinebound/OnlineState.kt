/*
 * Holds a query string together with its search result, which may be null.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.SearchResult

internal data class OnlineState(val query: String, val result: SearchResult?)
