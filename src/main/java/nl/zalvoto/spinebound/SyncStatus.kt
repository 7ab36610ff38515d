package nl.zalvoto.spinebound

/** A snapshot of where the sync stands: the last run's outcome and, while a first import runs,
 *  its progress (null [progress] = not importing). [removed] and [deleted] report that the server
 *  dropped this device or the library; [devices] is the library's device count and [owner] whether
 *  this device owns the library. [readers], [formats], [boxsets], [shelfpos], [workmerge],
 *  [seriescache] and [hardcover] are the features the server reports. [updateRequired] says the app
 *  must be updated before it can sync. */
data class SyncStatus(
    val connected: Boolean = false,
    val server: String? = null,
    val lastSync: Long? = null,
    val error: String? = null,
    val errorDetail: String? = null,
    val running: Boolean = false,
    val progress: SyncProgress? = null,
    val removed: Boolean = false,
    val deleted: Boolean = false,
    val devices: Int? = null,
    val owner: Boolean = false,
    val readers: Boolean = false,
    val formats: Boolean = false,
    val boxsets: Boolean = false,
    val shelfpos: Boolean = false,
    val workmerge: Boolean = false,
    val seriescache: Boolean = false,
    val hardcover: Boolean = false,
    val deviceId: String? = null,
    val updateRequired: Boolean = false,
)
