/*
 * Lists the four states a Spine's state field can hold.
 */
package nl.zalvoto.spinebound

enum class SpineState {
    READ,
    UNREAD,
    NEXT,
    MISSING,
}
