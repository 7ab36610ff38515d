package nl.zalvoto.spinebound

/** Leave the shared household. */
internal suspend fun leaveHousehold(app: SpineboundApp) {
    // Failures propagate to the caller, since nothing is caught here.
    app.sync.leave()
}
