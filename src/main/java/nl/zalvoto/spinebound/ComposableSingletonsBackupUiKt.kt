/*
 * Holds fixed composable lambdas, each drawing one Text, for the backup restore and library reset
 * dialogs; as object vals, each is created once and reused.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the backup and reset dialogs.
internal object ComposableSingletonsBackupUiKt {

    internal val restoreBackupLabel: @Composable () -> Unit = {
        Text("Restore a backup")
    }

    internal val typeDeleteLabel: @Composable () -> Unit = {
        Text("Type DELETE to confirm")
    }

    /**
     * This is the only label here given an explicit colour, Night.error; every other Text uses the
     * default colour.
     */
    internal val replaceLibraryLabel: @Composable RowScope.() -> Unit = {
        Text("Replace library", color = Night.error)
    }

    internal val replaceLibraryCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val startFreshLabel: @Composable () -> Unit = {
        Text("Start fresh")
    }

    internal val startFreshCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
