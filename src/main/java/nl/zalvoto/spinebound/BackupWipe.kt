package nl.zalvoto.spinebound

/** Wipes this install's backup data on the server. */
class BackupWipe(private val app: SpineboundApp) {
    suspend operator fun invoke() {
        // Any failure from wipe propagates to the caller, since nothing is caught here.
        app.backup.wipe(true)
    }
}
