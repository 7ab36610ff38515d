package nl.zalvoto.spinebound.shared

/** What deleting a book would remove or keep, for the delete confirmation: whether the work
 *  row goes, and which other compartments still hold the work. */
data class DeleteImpact(
    // Whether the delete takes the work row down too.
    val workGoes: Boolean,
    // Compartments that still hold the work after this delete, named for display.
    val kept: List<String>,
)
