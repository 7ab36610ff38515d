package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Closes only after the rename succeeds. On failure it shows the error and clears busy so the user
 * can retry.
 */
private suspend fun renameDialogSave(
  app: SpineboundApp,
  onSaved: (String) -> Unit,
  onClose: () -> Unit,
  typed: MutableState<String>,
  problem: MutableState<String?>,
  busy: MutableState<Boolean>,
) = try {
  app.sync.renameHousehold(typed.value)
  onSaved(typed.value.trim())
  onClose()
} catch (e: CancellationException) {
  // Rethrow cancellation so the coroutine ends instead of showing it as an error.
  throw e
} catch (e: Exception) {
  problem.value = describe(e)
  busy.value = false
}
