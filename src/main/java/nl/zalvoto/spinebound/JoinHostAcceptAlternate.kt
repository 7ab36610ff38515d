package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/**
 * Forwards to accept with the same arguments as JoinHostAccept.
 */
private class JoinHostAcceptAlternate(
  private val entry: MutableState<String>,
  private val invite: MutableState<InviteLink?>,
  private val problem: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(value: String) { accept(entry, invite, problem, value) }
}
