/*
 * Holds the bookcase shelf-mode choice as observable Compose state backed by SharedPreferences,
 * changed only through set.
 */
package nl.zalvoto.spinebound

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShelfModeSetting(private val prefs: SharedPreferences) {
    // Null until a choice has been stored.
    var bookcase: Boolean? by mutableStateOf(
        if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null,
    )
        private set

    fun set(bookcase: Boolean) {
        this.bookcase = bookcase
        // apply() persists asynchronously; the state already changed above, so observers update
        // first.
        prefs.edit().putBoolean(KEY, bookcase).apply()
    }

    private companion object {
        const val KEY = "bookcase"
    }
}
