package nl.zalvoto.spinebound

/**
 * Runs a Hardcover reading sync with both of its flags set.
 */
suspend fun syncHardcover(app: SpineboundApp) = app.hardcoverSync.sync(true, true)
