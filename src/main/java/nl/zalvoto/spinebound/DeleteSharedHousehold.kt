package nl.zalvoto.spinebound

/** Delete the shared household. */
internal suspend fun deleteSharedHousehold(app: SpineboundApp) {
    // Failures propagate to the caller, since nothing is caught here.
    app.sync.deleteShared()
}
