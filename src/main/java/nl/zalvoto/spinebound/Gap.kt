package nl.zalvoto.spinebound

import androidx.compose.ui.unit.dp

/**
 * Shelf spacing: item = space between books; group = space between
 * alphabetical letter buckets.
 */
object Gap {
    /**
     * group is double item, so letter buckets stand apart from books inside them.
     */
    val item = 8.dp
    val group = 16.dp
}
