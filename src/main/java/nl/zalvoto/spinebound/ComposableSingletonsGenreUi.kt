package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda here captures no outside state, so the object builds it once and hands the same
 * instance to every caller. New entries must stay free of per-call values for that to hold.
 */
object ComposableSingletonsGenreUiKt {
    /**
     * Draws nothing. It fits a composable slot that must be supplied but should stay empty.
     */
    internal val lambda1423842846: @Composable () -> Unit = {}

    internal val lambda_987679265: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets this text be placed as the content of a Row-based slot, such as a
     * button label.
     */
    internal val lambda885110257: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Night.candle,
        )
    }

    internal val lambda_981765093: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val lambda125114016: @Composable () -> Unit = {
        Text(text = "Publisher")
    }

    internal val lambda_1032997133: @Composable () -> Unit = {
        Text(text = "Books from this publisher are suggested for it; you decide.")
    }

    /**
     * The LazyItemScope receiver means this is meant to be emitted as a single item of a lazy
     * list.
     */
    internal val lambda581357936: @Composable LazyItemScope.() -> Unit = {
        DashedNote(
            "No genres yet. They are filled in from Hardcover, " +
                "Google Books and Open Library as books are added; " +
                "older books get theirs in the background.",
        )
    }

    internal val lambda_512958963: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Your tags")
    }

    internal val lambda2108418447: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Collections")
    }

    /**
     * In SVG path syntax this is two strokes, (12,5)–(12,19) and (5,12)–(19,12), crossing at
     * (12,12) to form a plus.
     */
    internal val lambda_1048759061: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val lambda_1658737251: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier =
                Modifier.height(8.dp),
        )
    }

    internal val lambda_1695669811: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = Night.error,
        )
    }

    internal val lambda_1285059445: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Night.candle,
        )
    }

    internal val lambda_1912893371: @Composable () -> Unit = {
        Text(
            text = "The books stay in your library; only this list goes.",
        )
    }

    internal val lambda1201699130: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit",
            style = Type.action,
            color = Night.candle,
        )
    }

    internal val lambda417003377: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            style = Type.action,
            color = Night.candle,
        )
    }

    internal val lambda_1439740347: @Composable LazyItemScope.() -> Unit = {
        DashedNote(
            "Empty for now. Add books from a book's genres & tags, or select several " +
                "in Books → Organise → Add to collection.",
        )
    }

    /**
     * SVG path from (6,12), then moving by (4,4) to (10,16), then by (8,-8) to (18,8), which draws
     * a tick.
     */
    internal val lambda_549323942: @Composable () -> Unit = {
        StrokeIcon(
            Night.starlight,
            listOf("M6 12l4 4 8-8"),
            16.dp,
        )
    }

    internal val lambda416141692: @Composable RowScope.() -> Unit = {
        Text(
            text = "Use the automatic genres again",
            style = Type.action,
            color = Night.candle,
        )
    }

    /**
     * This is the same plus icon as the other entries with this path, but each is its own
     * instance. Editing one leaves the others unchanged.
     */
    internal val lambda447946503: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val lambda2125141460: @Composable () -> Unit = {
        Text(text = "New tag")
    }

    internal val lambda1016727678: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val lambda_1681984929: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh",
            style = Type.action,
            color = Night.candle,
        )
    }

    internal val lambda_345042396: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }
}
