/*
 * Three possible outcomes of wishing: a new wish, an existing wish, or a shelf copy.
 */
package nl.zalvoto.spinebound.shared

sealed interface WishResult {
    data class Wished(val wishId: String) : WishResult
    data class AlreadyWished(val wishId: String) : WishResult
    data class OnShelf(val copyId: String) : WishResult
}
