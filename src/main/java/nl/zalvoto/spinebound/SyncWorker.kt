package nl.zalvoto.spinebound

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Runs one household sync in the background; asks WorkManager to retry when it fails. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Needs the application to be SpineboundApp; otherwise the cast throws ClassCastException.
        val sync = (applicationContext as SpineboundApp).sync
        // A false return makes WorkManager retry later under backoff, never marking the work
        // failed.
        return if (sync.sync()) Result.success() else Result.retry()
    }
}
