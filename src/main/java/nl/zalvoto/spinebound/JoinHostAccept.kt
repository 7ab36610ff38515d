package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/**
 * Callable that hands each entered value to accept with the captured state.
 */
private class JoinHostAccept(
  private val entry: MutableState<String>,
  private val invite: MutableState<InviteLink?>,
  private val problem: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(value: String) { accept(entry, invite, problem, value) }
}
