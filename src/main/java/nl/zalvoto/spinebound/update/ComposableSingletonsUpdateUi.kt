/*
 * Holds fixed composable lambdas for the update flow's action labels, kept in one object so each
 * lambda is created once and the same instance is reused wherever it is passed. Each one draws a
 * single fixed Text in a colour taken from Night.
 */
package nl.zalvoto.spinebound.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.zalvoto.spinebound.Night

internal object ComposableSingletonsUpdateUi {
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these lambdas
     * can be passed in directly as button content.
     */
    val updateLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Update", color = Night.starlight)
    }

    /**
     * This is the only label drawn in Night.muted; every other label uses Night.starlight.
     */
    val laterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Later", color = Night.muted)
    }

    val openInstallSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Open install settings", color = Night.starlight)
    }

    val downloadInBrowserLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Download in browser", color = Night.starlight)
    }

    val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Retry", color = Night.starlight)
    }
}
