package nl.zalvoto.spinebound

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

/** Clears a spine's reported bounds when it leaves composition. */
internal class SpineDisposable(
    private val onSpine: (String, Rect?) -> Unit,
    private val id: String,
) : DisposableEffectResult {
    /**
     * Null bounds tell the listener this spine is no longer on screen.
     */
    override fun dispose() = onSpine(id, null)
}
