/*
 * Turns a failed household call into one user-facing sentence: sync HTTP errors by update flag,
 * then status and server code, I/O failures as unreachable, anything else by its own message.
 */
package nl.zalvoto.spinebound

import java.io.IOException

/** A plain message for a failed household call, for the status line or a dialog. */
internal fun describe(e: Exception): String = when {
    // Checked first, so an update-required error reads as this whatever its status or code.
    e is SyncHttpException && e.updateRequired ->
        "This version of Spinebound is too old for the shared library. Update to keep syncing."
    e is SyncHttpException -> when {
        // A 401 wins over every code below, so a 401 carrying "quota" still reads as removed.
        e.status == 401 -> "This phone is no longer part of the shared library."
        e.code == "household_deleted" -> "The shared library was deleted."
        e.code == "invalid_code" -> "That code isn't valid. Check it, or ask for a new invite."
        e.code == "invite_expired" -> "That invite has run out. Ask for a new one."
        e.code == "owner_only" -> "Only the owner of the shared library can do that."
        e.code == "confirm_mismatch" -> "The confirmation doesn't match. Type it exactly as shown."
        e.code == "quota" -> "The shared library's storage is full."
        // Statuses 429 and 5xx come after the codes, so a 503 with code "quota" reads as storage
        // full.
        e.status == 429 -> "The shared library is busy. Try again in a minute."
        e.status >= 500 -> "The shared library's server has a problem (${e.status}). Try again later."
        else -> "The shared library refused this (${e.code})."
    }
    e is IOException -> "Couldn't reach the shared library. Check the connection and try again."
    else -> e.message ?: "Something went wrong."
}
