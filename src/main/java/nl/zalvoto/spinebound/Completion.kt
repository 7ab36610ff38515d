package nl.zalvoto.spinebound

import androidx.compose.ui.graphics.Color

/**
 * A completion state: its name, its colour and whether it counts as complete.
 */
class Completion(
    val name: String,
    val color: Color,
    val complete: Boolean,
)
