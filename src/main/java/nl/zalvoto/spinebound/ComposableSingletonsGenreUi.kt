/*
 * Holds fixed pieces of UI for the genre, tag and collection screens as composable lambdas stored
 * in one object, so each is created once and the same instance is reused wherever it is passed.
 * The fields are grouped by receiver type. The RowScope ones draw text inside a row such as button
 * content. The LazyItemScope ones are list items. The plain ones fill icon, label and message
 * slots. None of them reads outside state apart from the shared Night colours and Type styles.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsGenreUiKt {
    /**
     * Draws nothing, so passing it fills a required composable slot with no visible content.
     * emptyContent2 below behaves the same.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val emptyContent2: @Composable () -> Unit = {}

    /**
     * Uses the same text and colour as deleteCollectionCancelLabel, but is kept as a separate
     * instance.
     */
    internal val collectionNameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Night.candle,
        )
    }

    internal val collectionNameLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val publisherLabel: @Composable () -> Unit = {
        Text(text = "Publisher")
    }

    internal val publisherMessage: @Composable () -> Unit = {
        Text(text = "Books from this publisher are suggested for it; you decide.")
    }

    /**
     * DashedNote gets one sentence built from concatenated string parts, so the line breaks here
     * do not appear in the UI.
     */
    internal val noGenresNote: @Composable LazyItemScope.() -> Unit = {
        DashedNote(
            "No genres yet. They are filled in from Hardcover, " +
                "Google Books and Open Library as books are added; " +
                "older books get theirs in the background.",
        )
    }

    internal val yourTagsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Your tags")
    }

    internal val collectionsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Collections")
    }

    /**
     * The path draws two strokes: M12 5 v14 runs from (12,5) to (12,19), and M5 12 h14 runs from
     * (5,12) to (19,12). Together they cross at (12,12) to form a plus sign.
     */
    internal val newCollectionIcon: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val browseSectionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier =
                Modifier.height(8.dp),
        )
    }

    /**
     * Error colour marks this as the destructive choice, while the Cancel beside it keeps candle.
     */
    internal val confirmDeleteCollectionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = Night.error,
        )
    }

    internal val deleteCollectionCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Night.candle,
        )
    }

    internal val deleteCollectionMessage: @Composable () -> Unit = {
        Text(
            text = "The books stay in your library; only this list goes.",
        )
    }

    internal val editCollectionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit",
            style = Type.action,
            color = Night.candle,
        )
    }

    /**
     * Uses the action style, unlike confirmDeleteCollectionLabel, which sets only the error
     * colour.
     */
    internal val deleteCollectionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            style = Type.action,
            color = Night.candle,
        )
    }

    internal val emptyCollectionNote: @Composable LazyItemScope.() -> Unit = {
        DashedNote(
            "Empty for now. Add books from a book's genres & tags, or select several " +
                "in Books → Organise → Add to collection.",
        )
    }

    /**
     * The path goes from (6,12) by (4,4) to (10,16), then by (8,-8) to (18,8), drawing a tick in
     * starlight colour.
     */
    internal val tickIcon: @Composable () -> Unit = {
        StrokeIcon(
            Night.starlight,
            listOf("M6 12l4 4 8-8"),
            16.dp,
        )
    }

    internal val useAutomaticGenresLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Use the automatic genres again",
            style = Type.action,
            color = Night.candle,
        )
    }

    /**
     * Uses the same colour, path and size as newCollectionIcon, plusIcon2 and plusIcon3, but each
     * field holds its own lambda.
     */
    internal val plusIcon: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val newTagLabel: @Composable () -> Unit = {
        Text(text = "New tag")
    }

    internal val plusIcon2: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh",
            style = Type.action,
            color = Night.candle,
        )
    }

    internal val plusIcon3: @Composable () -> Unit = {
        StrokeIcon(
            Night.text,
            listOf("M12 5v14M5 12h14"),
            16.dp,
        )
    }
}
