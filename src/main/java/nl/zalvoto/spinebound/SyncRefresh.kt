package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Wraps screen [content] in a Material 3 pull-to-refresh that re-syncs from every *connected*
 * store: the household sync backend and/or Hardcover.
 *
 * When neither store is connected it renders [content] with no gesture at all, so a lone local
 * library is completely unaffected.
 *
 * A pull reports its outcome back in a [SnackbarHost] anchored to the bottom of the screen's own
 * layout.
 */
@Composable
fun SyncRefreshBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as SpineboundApp
    val sync = app.sync
    val backendConnected = sync.status.collectAsState().value.connected
    // Hardcover counts only when its sync is enabled and its token is connected.
    val hardcoverConnected = app.hardcoverSync.state.collectAsState().value.enabled &&
        app.hardcoverToken.status.collectAsState().value.connected

    if (!backendConnected && !hardcoverConnected) {
        Box(modifier) { content() }
        return
    }

    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val refreshing = remember { mutableStateOf(false) }
    // Keyed on the connection flags so a pull always uses the current ones.
    val onRefresh = remember<() -> Unit>(scope, backendConnected, sync, hardcoverConnected, app) {
        {
            refreshing.value = true
            scope.launch {
                try {
                    val backendResult = if (backendConnected) sync.refresh() else null
                    // Runs only after the backend refresh has returned; the two syncs never
                    // overlap.
                    val hardcoverResult = if (hardcoverConnected) app.hardcoverSync.sync(true) else null
                    // The backend's message wins over Hardcover's when both report one
                    val message = backendResult ?: hardcoverResult
                    // showSnackbar suspends until the snackbar is dismissed or times out, so the
                    // spinner stays on until then.
                    if (message != null) snackbar.showSnackbar(message)
                } finally {
                    // Runs in finally so the spinner also stops when a refresh throws or the scope
                    // is cancelled; otherwise it would stay on.
                    refreshing.value = false
                }
            }
        }
    }

    Box(modifier) {
        PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = onRefresh) { content() }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
