// TEMPORARY stand-in on branch `library`, so the branch compiles before the lead's shared/Ids.kt
// lands. DELETE THIS FILE ON MERGE: shared/Ids.kt declares the real newId, uuid7 and
// EpochMillis.
package nl.zalvoto.spinebound.shared

import java.util.UUID

typealias EpochMillis = Long


fun uuid7(at: Long = nowMillis()): String {
    val random = UUID.randomUUID()
    val high = (at shl 16) or (7L shl 12) or (random.mostSignificantBits and 0xfffL)
    return UUID(high, random.leastSignificantBits).toString()
}

fun newId(at: Long = nowMillis()): String = uuid7(at)
