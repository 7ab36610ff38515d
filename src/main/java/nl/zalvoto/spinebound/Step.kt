/*
 * Defines seven fixed steps, MENU through BOX, as enum constants.
 */
package nl.zalvoto.spinebound

/**
 * Declaration order sets each ordinal, from MENU at zero to BOX at six.
 */
enum class Step { MENU, SHELF, OWNERS, COLLECTION, TAGS, GENRE, BOX }
