package nl.zalvoto.spinebound

/** Claim the member [memberId] for this device. */
internal suspend fun claimMember(app: SpineboundApp, memberId: String) {
    // Failures propagate to the caller, since nothing is caught here.
    app.sync.claim(memberId)
}
