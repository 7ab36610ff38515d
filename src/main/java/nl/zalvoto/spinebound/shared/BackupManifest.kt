package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * The manifest of a backup.
 *
 * Versioning + a count of every entity type. `format` is the backup layout version;
 * `schemaVersion` is the schema the data was written against.
 */
@Serializable
data class BackupManifest(
    val format: Int = 1,
    val schemaVersion: Int,
    val appVersion: String,
    val createdAt: String,
    val counts: BackupCounts,
    val sha256: String? = null,
    val household: String? = null,
)
