package nl.zalvoto.spinebound

import androidx.compose.runtime.State

import nl.zalvoto.spinebound.shared.Member

/**
 * Create a member with the next free palette color.
 */
internal suspend fun createMemberNamed(
    app: SpineboundApp,
    members: State<List<Member>>,
    name: String,
): Member = app.library.createMember(name, nextFreeColor(members.value))
