package nl.zalvoto.spinebound.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The update lifecycle as an observable type the UI binds to.
 *
 * Checks and downloads run in the given [scope]; all state is Compose state held here, so it
 * survives recomposition as long as the controller itself is kept.
 */
class UpdateController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /** A newer release the dialog is offering, if any. */
    var offer: UpdateManifest? by mutableStateOf(null)
        private set
    var state: UpdateState by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    /**
     * A manual-check failure surfaced as a dialog. Kept separate from [state], which tracks the
     * download and install flow.
     */
    var checkFailure: UpdateFailure? by mutableStateOf(null)
        private set
    var checking by mutableStateOf(false)
        private set

    /** A transient, non-modal line after a manual check. */
    var message: String? by mutableStateOf(null)
        private set

    /** When the last check completed, as reported by [AppUpdater.lastCheck]. */
    var lastCheck: Long by mutableStateOf(AppUpdater.lastCheck(context))
        private set
    private var downloaded: File? = null

    /**
     * Check for an update. A newer release becomes [offer]; nothing is downloaded unless
     * [thenUpdate] is set, in which case [update] starts right away. On a [manual] check an
     * up-to-date result sets [message] and a failure sets [checkFailure].
     *
     * Returns null when a check is already running.
     */
    fun check(manual: Boolean, thenUpdate: Boolean = false): Job? {
        // A second call while a check runs starts nothing and returns null, so callers can tell no
        // new job was launched.
        if (checking) return null
        checking = true
        // Clear the previous manual result so a stale message or failure dialog doesn't outlive
        // the new check.
        message = null
        checkFailure = null
        return scope.launch {
            when (val r = AppUpdater.check(context)) {
                is AppUpdater.Check.Available -> {
                    offer = r.manifest
                    // [offer] is already set on the line above, so [update] finds a manifest and
                    // proceeds.
                    if (thenUpdate) update()
                }
                AppUpdater.Check.UpToDate ->
                    if (manual) message = "Spinebound is up to date."
                is AppUpdater.Check.Failed ->
                    // A manual check answers with the actual reason; other checks stay silent.
                    if (manual) checkFailure = UpdateRules.describeFailure(r.error)
            }
            // Refreshed after every outcome, failures included, once the check has returned.
            lastCheck = AppUpdater.lastCheck(context)
            checking = false
        }
    }

    /** Surface a pending release remembered by [AppUpdater], unless one is already offered. */
    fun showPending() {
        if (offer == null) offer = AppUpdater.pendingOffer(context)
    }

    /** Dismiss without acting (and drop any failed transient state). */
    fun later() {
        // Forget the remembered release too, so [showPending] won't offer it again.
        AppUpdater.clearPending(context)
        offer = null
        // Dropping [offer] hides the download dialog; also drop any failed state so the now-hidden
        // dialog can't resurface as an error the user never sees.
        state = UpdateState.Idle
    }

    /** Download, hand to the installer, and install — all pushed back into [state]. */
    fun update() {
        val manifest = offer ?: return
        // Blocks a second concurrent download. NeedsPermission, Installing and Failed all allow a
        // fresh attempt.
        if (state is UpdateState.Downloading) return
        scope.launch {
            // [downloaded] is assigned inside `download`, and `install` only runs after that
            // returns, so it is set by then.
            UpdateFlow.run(
                canInstall = { AppUpdater.canInstall(context) },
                download = { progress -> downloaded = AppUpdater.download(context, manifest, progress) },
                install = { AppUpdater.install(context, downloaded!!) },
                emit = { state = it },
            )
        }
    }

    /** After the user toggles the install switch and returns, finish automatically. */
    fun resumed() {
        // Only resumes a flow stopped for permission. Returning without granting it leaves
        // NeedsPermission in place.
        if (state == UpdateState.NeedsPermission && AppUpdater.canInstall(context)) update()
    }

    fun openUnknownSources() {
        startIntentSafely(AppUpdater.unknownSourcesIntent(context))
    }

    fun openInBrowser() {
        val m = offer ?: return
        // NEW_TASK is needed because [context] may not be an Activity.
        startIntentSafely(
            Intent(Intent.ACTION_VIEW, Uri.parse(UpdateFlow.browserUrl(m))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Start an intent, translating a launch failure into a readable [UpdateState.Failed]. */
    private fun startIntentSafely(intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // A launch failure, such as no app handling the intent, becomes a failed state instead
            // of a crash.
            state = UpdateState.Failed(UpdateRules.describeFailure(e))
        }
    }

    /**
     * Null outside Downloading, so the UI can hide the progress bar.
     */
    val progress: Int?
        get() = (state as? UpdateState.Downloading)?.percent
}
