package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/** Stores the device and household ids and turns change capture on. */
internal suspend fun TransactionScope<Unit>.startSync(device: String, household: String) {
    run {
        setState("device", device)
        setState("household", household)
        // Capture is switched on only after both ids have been written.
        setState("capture", "1")
    }
}
