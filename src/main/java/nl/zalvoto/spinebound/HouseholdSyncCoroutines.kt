package nl.zalvoto.spinebound

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonPrimitive
import nl.zalvoto.spinebound.shared.NoteVisibility
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.exportAll
import nl.zalvoto.spinebound.shared.setSyncState
import nl.zalvoto.spinebound.shared.sha256Hex
import nl.zalvoto.spinebound.shared.syncState
import nl.zalvoto.spinebound.shared.syncWrite

/**
 * Suspend steps used by [HouseholdSync]: waiting for an earlier job, a sync pass that publishes
 * its progress, and the cover transfers with the server.
 */
internal suspend fun awaitAfter(after: Job?) {
    after?.join()
}

/**
 * One sync pass on a fresh client and database; every progress value is published with true as the
 * first argument.
 */
internal suspend fun refusedSync(sync: HouseholdSync, household: String): Int =
    sync.syncOnce(sync.client(), sync.db(), household) { sync.publish(true, it) }

internal suspend fun coverList(client: SyncClient, household: String): Set<String>? =
    client.coverList(household)

internal suspend fun putCoverFile(client: SyncClient, household: String, sync: HouseholdSync, sha256: String) {
    client.putCover(household, sha256, sync.covers.file(sha256).readBytes())
}

// Only a downloaded cover whose hash matches its name is saved.
internal suspend fun verifyCover(client: SyncClient, household: String, sync: HouseholdSync, sha256: String) {
    // A missing cover or a hash mismatch saves nothing.
    client.cover(household, sha256)?.takeIf { it.sha256Hex() == sha256 }?.let { sync.covers.save(sha256, it) }
}

/**
 * Sends [device]'s whole library to [household] once a day, so other members see all of it even when
 * part of it never went through the outbox. Every row goes as an UPSERT carrying its fields' clocks, so
 * nothing newer in the household is overwritten; notes marked private go only with [includePrivate].
 * Batches of 500 are logged under [progress]'s label, with the counts sent so far.
 */
internal suspend fun publishDailySnapshot(
    database: SpineboundDatabase,
    device: String,
    household: String,
    client: SyncClient,
    includePrivate: Boolean,
    progress: SyncProgress?,
) {
    val today = (System.currentTimeMillis() / 86_400_000L).toString()
    if (database.syncState("published") == today) return
    val ops = database.syncWrite { exportAll() }.filter { op ->
        includePrivate || op.table != "NoteEntry" ||
            (op.fields["visibility"] as? JsonPrimitive)?.content != NoteVisibility.PRIVATE.name
    }.map { it.copy(device = device) }
    var sent = 0
    for (batch in ops.chunked(500)) {
        client.push(household, batch)
        sent += batch.size
        Log.i("SpineboundSync", "${progress?.label ?: "Publishing"}: $sent of ${ops.size}")
    }
    database.syncWrite { setSyncState("published", today) }
}
