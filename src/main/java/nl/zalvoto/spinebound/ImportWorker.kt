package nl.zalvoto.spinebound

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import nl.zalvoto.spinebound.shared.ImportMatcher
import nl.zalvoto.spinebound.shared.ImportProgress
import nl.zalvoto.spinebound.shared.Importer

/**
 * Runs one import run in the background. A paused run is handed back to
 * WorkManager for a retry with exponential backoff while the device is online.
 */
class ImportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val app = applicationContext as SpineboundApp
    // Without a run id there is nothing to resume, so fail rather than retry.
    val runId = inputData.getString(RUN_ID) ?: return Result.failure()
    // Stop the run once today's Hardcover use reaches the share set aside for imports.
    val run = app.importer.run(
      runId,
      app.importMatcher,
      {
        if (app.hardcover.limiter.usedToday >= IMPORT_HARDCOVER_BUDGET) "Hardcover's share for imports today is used; continues tomorrow" else null
      },
    )
    return when (run) {
      ImportProgress.Done -> Result.success()
      // Paused: let WorkManager retry the run later.
      is ImportProgress.Paused -> Result.retry()
    }
  }

  companion object {
    /**
     * Daily Hardcover count at which imports pause, compared against limiter.usedToday.
     */
    const val IMPORT_HARDCOVER_BUDGET = 3500
    private const val RUN_ID = "runId"

    fun start(context: Context, runId: String) {
      // Retries wait 1 minute and then double (2, 4, 8 minutes…), and run only while connected.
      val work = OneTimeWorkRequestBuilder<ImportWorker>()
        .setInputData(workDataOf(RUN_ID to runId))
        .setConstraints(
          Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
        .build()
      // REPLACE means that starting the same run again cancels any queued or running work for that
      // run.
      WorkManager.getInstance(context)
        .enqueueUniqueWork("import-$runId", ExistingWorkPolicy.REPLACE, work)
    }
  }
}
