package nl.zalvoto.spinebound

import android.content.SharedPreferences
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.applyRemote
import nl.zalvoto.spinebound.shared.applySnapshot
import nl.zalvoto.spinebound.shared.ackOutbox
import nl.zalvoto.spinebound.shared.flushSync
import nl.zalvoto.spinebound.shared.outbox
import nl.zalvoto.spinebound.shared.outboxSize
import nl.zalvoto.spinebound.shared.setDeviceMember
import nl.zalvoto.spinebound.shared.syncState

class HouseholdSync(private val prefs: SharedPreferences) {

    // One sync run: uploads the local outbox, then pulls remote changes, and takes a
    // snapshot when the server has compacted its history. Returns the number of
    // rejected ops.
    internal suspend fun syncOnce(
        client: SyncClient,
        database: SpineboundDatabase,
        household: String,
        report: (SyncProgress) -> Unit,
    ): Int {
        prefs.edit().putFeatures(client.features()).apply()
        // With readers on, the local member is set active for this device only when
        // the device has no claim yet.
        val me = database.dao().localMemberIdNow()
        if (readers && me != null && database.dao().deviceClaim(device!!) == null) {
            database.setDeviceMember(me, true)
        }
        database.flushSync()

        // The outbox goes up in batches of 500, each acknowledged once the server
        // has confirmed it. The progress line is reported only when there is more
        // than one batch to count.
        val pending = database.outboxSize().toInt()
        var rejected = 0
        var sent = 0
        while (true) {
            val batch = database.outbox(500)
            if (batch.isEmpty()) break
            val ack = client.push(household, batch.map { it.second })
            rejected += ack.rejected.size
            // The loop ends only on an empty batch, so each batch must be acknowledged before the
            // next read; rejected ops are acknowledged too, and only counted.
            database.ackOutbox(batch.last().first)
            sent += batch.size
            // With 1,200 pending this reports 500, 1,000 and 1,200 of 1,200; the cap keeps the
            // count within the total if the outbox grows during the upload.
            if (pending > 500) report(SyncProgress("Uploading", sent.coerceAtMost(pending), pending))
        }

        // A page per round trip, each applied with its last sequence number.
        // Progress has no total here.
        var since = database.syncState("pulled")?.toLong() ?: 0L
        var received = 0
        while (true) {
            val page = try {
                client.pull(household, since)
            } catch (e: SyncHttpException) {
                // Any other pull failure propagates after the upload loop has finished, so the
                // uploaded batches stay acknowledged.
                if (e.status == 410 && e.code == "compacted") {
                    // The server has compacted history past our ticket: apply its
                    // snapshot and pull again from the snapshot's sequence.
                    val snapshot = client.snapshot(household)
                    database.applySnapshot(snapshot, since)
                    since = snapshot.seq
                    continue
                }
                throw e
            }
            database.applyRemote(page.ops, page.lastSeq)
            since = page.lastSeq
            received += page.ops.size
            // The final page's ops are counted and applied but produce no progress report.
            if (page.more) report(SyncProgress("Receiving", received, null))
            else break
        }
        remember(client.devices(household))
        return rejected
    }

}
