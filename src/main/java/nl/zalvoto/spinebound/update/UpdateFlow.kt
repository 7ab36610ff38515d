package nl.zalvoto.spinebound.update

import java.util.concurrent.CancellationException
import nl.zalvoto.spinebound.shared.outsideUrl

/**
 * The download-and-install state machine as one pure unit.
 *
 * [run] checks `canInstall` before anything else; on a refusal it emits
 * [UpdateState.NeedsPermission] and neither downloads nor installs. After the user grants the
 * permission, the UI calls [run] again and the flow then completes.
 */
internal object UpdateFlow {

    /** Where the release APK can be downloaded from in a browser. */
    fun browserUrl(m: UpdateManifest) =
        outsideUrl("https://updates.example/download/spinebound-${m.versionName}.apk")

    /**
     * Drive one update attempt. When installing isn't allowed, emits
     * [UpdateState.NeedsPermission] and returns without downloading.
     */
    suspend fun run(
        canInstall: () -> Boolean,
        download: suspend ((Int) -> Unit) -> Unit,
        install: () -> Unit,
        emit: (UpdateState) -> Unit,
    ) {
        // Checked before downloading so a refusal costs no transfer. The re-run after the grant
        // downloads from the start.
        if (!canInstall()) {
            emit(UpdateState.NeedsPermission)
            return
        }
        try {
            // Emitted before the first progress callback, so the UI shows progress at once and a
            // repeated [run] sees Downloading.
            emit(UpdateState.Downloading(0))
            download { pct -> emit(UpdateState.Downloading(pct)) }
            install()
            // Terminal handoff: the outcome arrives asynchronously in UpdateInstallReceiver,
            // which reports failures as a toast.
            emit(UpdateState.Installing)
        } catch (e: CancellationException) {
            // Rethrow so the coroutine machinery stays correct; a cancelled download never installs.
            throw e
        } catch (e: Throwable) {
            // Any failure from download or install, errors included, ends here.
            emit(UpdateState.Failed(UpdateRules.describeFailure(e)))
        }
    }
}
