/*
 * Statuses a read can have: READING and PAUSED count as open, READ and DNF as finished, and WANT
 * as a standing intent.
 */
package nl.zalvoto.spinebound.shared

enum class ReadingStatus {
    WANT,
    READING,
    READ,
    PAUSED,
    DNF,
}
