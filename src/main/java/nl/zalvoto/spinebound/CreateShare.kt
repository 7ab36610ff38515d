package nl.zalvoto.spinebound

/** Create a new shared household. */
internal suspend fun createShare(app: SpineboundApp) {
    // Failures propagate to the caller, since nothing is caught here.
    app.sync.create()
}
