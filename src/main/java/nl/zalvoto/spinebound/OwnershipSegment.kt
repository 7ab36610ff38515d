package nl.zalvoto.spinebound

import androidx.compose.ui.graphics.Color

/** One segment of the ownership breakdown — a label, its colour and how many copies it covers. */
private class OwnershipSegment(
    val label: String,
    val color: Color,
    val copies: Int,
)
