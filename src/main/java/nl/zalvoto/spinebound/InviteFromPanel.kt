package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

/** Issue an invite that is not tied to any member and store it in [invite]. */
internal suspend fun inviteFromPanel(app: SpineboundApp, invite: MutableState<InviteLink?>) {
    // If the call throws, invite keeps its previous value.
    invite.value = app.sync.invite()
}
