/*
 * Exposes the bulk-scan flag as Compose state loaded from SharedPreferences; set updates the state
 * so readers recompose, then saves the value asynchronously.
 */
package nl.zalvoto.spinebound

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single-book vs bulk scan mode, persisted to SharedPreferences.
 * Default: bulk (true).
 */
class ScanModeSetting(private val prefs: SharedPreferences) {
    private companion object {
        const val KEY = "scan-bulk"
    }
    var bulk: Boolean by mutableStateOf(prefs.getBoolean(KEY, true))
        /**
         * The private setter makes every change go through set, so the stored preference stays in
         * step with the state.
         */
        private set
    fun set(bulk: Boolean) {
        this.bulk = bulk
        prefs.edit().putBoolean(KEY, bulk).apply()
    }
}
