/*
 * Enumerates the seven fixed removal reasons, from SOLD through OTHER.
 */
package nl.zalvoto.spinebound.shared

enum class RemovalReason { SOLD, GIVEN_AWAY, LENT_NOT_RETURNED, LOST, DAMAGED, DUPLICATE, OTHER }
