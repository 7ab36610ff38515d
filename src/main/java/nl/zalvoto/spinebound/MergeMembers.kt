package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/** Folds [from] into [into]; the failure reason, if any, lands in [problem]. */
suspend fun mergeMembers(
    library: Library, into: Member, from: Member, problem: MutableState<String?>,
) {
    // Any failure is caught and not rethrown; its message, possibly null, goes to problem.
    runCatching { library.mergeMembers(into.id, from.id) }
        .onFailure { problem.value = it.message }
}
