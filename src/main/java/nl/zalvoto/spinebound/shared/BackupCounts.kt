/*
 * Holds one integer count per entity type, serializable through kotlinx.serialization.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class BackupCounts(
    val works: Int,
    val copies: Int,
    val readings: Int,
    val notes: Int,
    val members: Int,
    val covers: Int,
)
