package nl.zalvoto.spinebound.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.zalvoto.spinebound.Night

/**
 * Each label is one shared lambda instance, reused across recompositions rather than rebuilt.
 */
internal object ComposableSingletonsUpdateUi {
    val `lambda-1`: @Composable RowScope.() -> Unit = @Composable {
        Text("Update", color = Night.starlight)
    }

    /**
     * Only this dismiss label is muted; every other action uses starlight.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = @Composable {
        Text("Later", color = Night.muted)
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
        Text("Open install settings", color = Night.starlight)
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text("Download in browser", color = Night.starlight)
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text("Retry", color = Night.starlight)
    }
}
