package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import nl.zalvoto.spinebound.shared.DeviceInfo

/** Revoke [device], then reload the device list. */
internal suspend fun revokeDevice(
    app: SpineboundApp,
    device: DeviceInfo,
    problem: MutableState<String?>,
    confirming: MutableState<String?>,
    list: MutableState<List<DeviceInfo>>,
) {
    // Cancellation is rethrown, so the reload below never runs then; any other failure is shown in
    // problem and the reload still runs.
    try {
        app.sync.revoke(device.id)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        problem.value = describe(failure)
    }
    // Cleared on success and failure alike.
    confirming.value = null
    // Whatever happened, re-read what the server holds.
    loadDevices(app, problem, list)
}
