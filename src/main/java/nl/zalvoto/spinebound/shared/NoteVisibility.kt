/*
 * Visibility levels for a NoteEntry; NotesToLog stores the constant's name as text, so renaming a
 * constant changes what stored rows must match.
 */
package nl.zalvoto.spinebound.shared

enum class NoteVisibility {
    PRIVATE,
    HOUSEHOLD,
}
