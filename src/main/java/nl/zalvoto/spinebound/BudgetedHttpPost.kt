package nl.zalvoto.spinebound

import android.content.SharedPreferences
import nl.zalvoto.spinebound.shared.HttpPost

/** Hardcover POST for backfills, metered: every call increments the "hardcoverRequests" counter,
 *  and once 50 calls are used it throws instead of posting. */
class BudgetedHttpPost(
    private val prefs: SharedPreferences,
    private val app: SpineboundApp,
) : HttpPost {
    override suspend fun post(url: String, headers: Map<String, String>, body: String?): String {
        // The lock makes read-then-increment atomic for callers sharing this prefs object, so two
        // calls can't both take slot 49.
        synchronized(prefs) {
            val used = prefs.getInt("hardcoverRequests", 0)
            check(used < BACKFILL_HARDCOVER_CAP) { "backfill Hardcover budget used" }
            // commit writes before posting, so the call counts even if the request then fails.
            prefs.edit().putInt("hardcoverRequests", used + 1).commit()
        }
        return app.request("POST", url, headers, body)
    }
}
