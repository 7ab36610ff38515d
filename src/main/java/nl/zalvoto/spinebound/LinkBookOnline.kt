package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Work

/**
 * Link [work] to the online edition in [link], optionally taking over its cover, then open the
 * copy of the work.
 */
suspend fun linkBookOnline(
    app: SpineboundApp,
    work: Work,
    link: AddState.Link,
    /** Called with the id returned by copyOfWork for the linked work. */
    onLinked: (String) -> Unit,
    onlineCoverState: MutableState<Boolean>,
) {
    val result = app.library.linkOnline(
        workId = work.id,
        found = link.online,
        useOnlineCover = onlineCoverState.value,
    )
    // linkOnline hands back a cover that is no longer needed; delete its file.
    result?.let(app.covers::delete)
    // If no copy is found, this returns without calling onLinked, although the link and cover
    // deletion have already happened.
    val after = app.library.copyOfWork(work.id) ?: return
    onLinked(after)
}
