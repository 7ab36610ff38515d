package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Tag

/**
 * Toggles the selected sub-tag: clears it when [tag] is already selected, otherwise selects [tag].
 */
internal class SubTagToggle(private val tag: Tag, private val state: MutableState<String?>) : () -> Unit {
  override operator fun invoke() {
    // Selecting the current tag again clears it. With "a" selected, tag "a" gives null; with
    // nothing selected, it gives "a".
    state.value = if (state.value == tag.id) null else tag.id
  }
}
