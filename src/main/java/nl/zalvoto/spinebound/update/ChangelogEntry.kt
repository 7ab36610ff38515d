/*
 * Serializable record of one release: its version name, an optional date and its change items.
 */
package nl.zalvoto.spinebound.update

import kotlinx.serialization.Serializable

@Serializable
data class ChangelogEntry(
    val versionName: String,
    val date: String = "",
    val items: List<String> = emptyList(),
)
