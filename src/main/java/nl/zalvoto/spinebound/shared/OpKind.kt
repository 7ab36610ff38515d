/*
 * Serializable kind of operation, either an upsert or a delete.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
enum class OpKind { UPSERT, DELETE }
