package nl.zalvoto.spinebound

import androidx.compose.ui.unit.dp

/**
 * Corner radii, named for where they are used.
 */
object Radius {
    /** Cards, artwork and most rounded squares. */
    val card = 18.dp

    /** The bottom sheets. */
    val sheet = 26.dp

    /** Tags, chips and other small marks. The same softness as [card]. */
    val chip = card

    /** The primary action buttons. */
    val button = 25.dp
}
