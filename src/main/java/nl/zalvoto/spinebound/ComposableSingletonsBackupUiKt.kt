package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the backup and reset dialogs.
internal object ComposableSingletonsBackupUiKt {

    internal val `lambda$2076142415`: @Composable () -> Unit = {
        Text("Restore a backup")
    }

    internal val `lambda$1809608384`: @Composable () -> Unit = {
        Text("Type DELETE to confirm")
    }

    /**
     * This is the only tinted label here; Night.error overrides the content color Text otherwise
     * inherits.
     */
    internal val `lambda$1743901051`: @Composable RowScope.() -> Unit = {
        Text("Replace library", color = Night.error)
    }

    internal val `lambda$2016903284`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1546133233`: @Composable () -> Unit = {
        Text("Start fresh")
    }

    /**
     * This is a separate Cancel value from the one above; editing one leaves the other unchanged.
     */
    internal val `lambda$-2036917866`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
