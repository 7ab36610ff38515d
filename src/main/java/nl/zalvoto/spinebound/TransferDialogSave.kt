package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import nl.zalvoto.spinebound.shared.DeviceInfo

/**
 * Closes only after the transfer succeeds. On failure it shows the error and clears busy so the
 * user can retry.
 */
private suspend fun transferDialogSave(
  app: SpineboundApp,
  phone: DeviceInfo,
  onClose: () -> Unit,
  typed: MutableState<String>,
  problem: MutableState<String?>,
  busy: MutableState<Boolean>,
) = try {
  app.sync.transferOwner(phone.id, typed.value)
  onClose()
} catch (e: CancellationException) {
  throw e
} catch (e: Exception) {
  problem.value = describe(e)
  busy.value = false
}
