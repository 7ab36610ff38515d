/*
 * Deletes a member through the library; any thrown error is not rethrown, and its message,
 * possibly null, goes into problem.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/** Deletes [reader]; any failure lands in [problem]. */
suspend fun deleteReader(
    library: Library, reader: Member, problem: MutableState<String?>,
) {
    runCatching { library.deleteMember(reader.id) }
        .onFailure { problem.value = it.message }
}
