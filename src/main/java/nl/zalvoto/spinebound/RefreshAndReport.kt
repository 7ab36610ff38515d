package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/** Run [refresh], report the outcome in [status], then bump [reload]. */
private suspend fun refreshAndReport(
    refresh: suspend () -> Boolean,
    status: MutableState<String>,
    reload: MutableState<Int>,
) {
    status.value = if (refresh())
        "Refreshed. Your own choices stayed."
    else
        "Open Library can't be reached right now."
    // Bumped after either outcome, so anything keyed on reload reruns even after a failed refresh.
    reload.value++
}
