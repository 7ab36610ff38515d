package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/** Issue an invite for [memberId] and store it in [invite]. */
internal suspend fun inviteMember(app: SpineboundApp, memberId: String, invite: MutableState<InviteLink?>) {
    // If the call throws, invite keeps its previous value.
    invite.value = app.sync.invite(memberId)
}
