/*
 * Holds the Home counting choices as Compose state backed by SharedPreferences. Both properties
 * read their stored values once at construction, and set is the only writer, so the observable
 * state and the stored keys always change together.
 */
package nl.zalvoto.spinebound

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.zalvoto.spinebound.shared.Medium

/** Which media are counted on Home, and whether each title counts only once. */
class HomeCountSetting(private val prefs: SharedPreferences) {

    var counted: Set<Medium> by mutableStateOf(loadCounted())
        private set

    var titleOnce: Boolean by mutableStateOf(prefs.getBoolean("titleOnce", true))
        private set

    fun set(counted: Set<Medium> = this.counted, titleOnce: Boolean = this.titleOnce) {
        // An empty set is ignored, so neither the state nor the stored preferences change and
        // callers cannot clear every medium.
        if (counted.isEmpty()) return
        this.counted = counted
        this.titleOnce = titleOnce
        prefs.edit()
            .putStringSet("counted", counted.map { it.name }.toSet())
            .putBoolean("titleOnce", titleOnce)
            .apply()
    }

    private fun loadCounted(): Set<Medium> {
        val stored = prefs.getStringSet("counted", null)
            ?: return Medium.entries.toSet()       // default: every medium counts
        // Stored names that match no current Medium entry are dropped silently.
        return stored.mapNotNull { name -> Medium.entries.find { it.name == name } }
            .toSet()
            .ifEmpty { Medium.entries.toSet() }    // never leave the set empty
    }
}
