package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.zalvoto.spinebound.shared.Joined

/**
 * Callable that forwards to cancel with the captured state and holds no state of its own.
 */
private class JoinHostCancel(
  private val close: () -> Unit,
  private val joined: MutableState<Joined?>,
  private val invite: MutableState<InviteLink?>,
  private val scope: CoroutineScope,
  private val app: SpineboundApp,
) : () -> Unit {
  override fun invoke() { cancel(close, joined, invite, scope, app) }
}
