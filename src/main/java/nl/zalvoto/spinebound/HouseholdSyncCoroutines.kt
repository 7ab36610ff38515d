package nl.zalvoto.spinebound

import kotlinx.coroutines.Job
import nl.zalvoto.spinebound.shared.sha256Hex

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

internal suspend fun coverList(client: SyncClient, household: String): Set<String> =
    client.coverList(household)

internal suspend fun putCoverFile(client: SyncClient, household: String, sync: HouseholdSync, sha256: String) {
    client.putCover(household, sha256, sync.covers.file(sha256).readBytes())
}

// Only a downloaded cover whose hash matches its name is saved.
internal suspend fun verifyCover(client: SyncClient, household: String, sync: HouseholdSync, sha256: String) {
    // A missing cover or a hash mismatch saves nothing.
    client.cover(household, sha256)?.takeIf { sha256Hex(it) == sha256 }?.let { sync.covers.save(sha256, it) }
}
