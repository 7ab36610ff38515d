/*
 * Holds the search screen's fixed section headers and status texts as composable lambdas, built
 * once in an object so every caller reuses the same instances. @JvmField exposes each one as a
 * plain field with no getter.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSearchScreen {
    @JvmField
    val seriesHeader: @Composable LazyItemScope.() -> Unit = { Group("Series") }
    @JvmField
    val authorHeader: @Composable LazyItemScope.() -> Unit = { Group("Author") }
    @JvmField
    val booksHeader: @Composable LazyItemScope.() -> Unit = { Group("Books") }
    @JvmField
    val notOnShelfHeader: @Composable LazyItemScope.() -> Unit = { Group("Not on your shelf") }
    @JvmField
    val onlineHeader: @Composable LazyItemScope.() -> Unit = { Group("Online") }
    /**
     * This shares the LazyItemScope receiver with the headers so it can serve as lazy list item
     * content, but it shows muted text instead of a Group.
     */
    @JvmField
    val searchingOnlineText: @Composable LazyItemScope.() -> Unit = { Text("Searching online…", color = Night.muted) }
    @JvmField
    val searchAgainLabel: @Composable RowScope.() -> Unit = { Text("Search again", color = Night.muted) }
}
