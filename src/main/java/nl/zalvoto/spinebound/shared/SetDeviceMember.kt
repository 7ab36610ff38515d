package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/**
 * Stores the member id and, when [share] is set and a device id is known, records the device claim
 * for that member and flushes the pending changes.
 */
internal suspend fun TransactionScope<Unit>.setDeviceMember(memberId: String, share: Boolean) {
    run {
        // Stored whether or not a claim follows.
        setState("member", memberId)
        val device = state("device")
        if (share && device != null) {
            // One claim per device; an existing claim is reassigned to this member.
            exec(
                "INSERT INTO DeviceClaim (deviceId, memberId) VALUES (?, ?) " +
                    "ON CONFLICT (deviceId) DO UPDATE SET memberId = excluded.memberId",
                device,
                memberId,
            )
            flushChanges()
        }
    }
}
