package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Library

private suspend fun createShelfAndPick(choose: (Pick) -> Unit, library: Library, newName: MutableState<String>, creating: MutableState<Boolean>) {
  val shelf = library.createShelf(newName.value)
  // State resets only after choose returns, so newName is read first.
  choose(Pick(shelf.id))
  creating.value = false
  newName.value = ""
}
