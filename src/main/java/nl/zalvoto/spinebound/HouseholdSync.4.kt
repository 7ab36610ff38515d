package nl.zalvoto.spinebound

import android.content.SharedPreferences
import nl.zalvoto.spinebound.shared.DeviceInfo
import nl.zalvoto.spinebound.shared.McpKey
import nl.zalvoto.spinebound.shared.NewMcpKey
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.WebLoginApproved
import nl.zalvoto.spinebound.shared.WebLoginRequest
import nl.zalvoto.spinebound.shared.normalizeCode
import nl.zalvoto.spinebound.shared.setDeviceMember

/**
 * Household operations for this device: claiming a member, invitations, devices,
 * renaming, MCP keys and web logins. Calls to the server go through [guarded].
 */
class HouseholdSync(
    private val db: () -> SpineboundDatabase,
    private val prefs: SharedPreferences,
) {
    /** Links this device to a member, then asks for a sync. */
    suspend fun claim(memberId: String) {
        setDeviceMember(db(), memberId, readers)
        requestSync()
    }

    /** Creates an invite link for the current household. */
    suspend fun invite(memberId: String? = null): InviteLink {
        // The member is only passed on when readers are enabled.
        val reader = if (memberId != null && readers) memberId else null
        // household!! throws NullPointerException when no household is set, so no invite is sent.
        val invite = client().invite(household!!, reader)
        return InviteLink(server!!, normalizeCode(invite.code))
    }

    /** Devices in the household; the result is remembered and published. */
    suspend fun devices(): List<DeviceInfo> = guarded { client().devices(household!!) }.also {
        // This runs only when the guarded call returns a list. If the call throws, the stored
        // count and owner flag stay as they were.
        remember(it)
        publish()
    }

    /** The household's display name. */
    suspend fun householdName(): String = guarded { client().info(household!!) }.name

    /** Gives the household a new name. */
    suspend fun renameHousehold(name: String) { guarded { client().rename(household!!, name) } }

    /** Stores the device count and whether this device is an owner. */
    private fun remember(rows: List<DeviceInfo>) {
        // An empty list stores zero devices and owner false. Owner is true only if the row marked
        // current is also an owner. apply() updates the in-memory values at once and writes to
        // disk in the background.
        prefs.edit()
            .putInt("devices", rows.size)
            .putBoolean("owner", rows.any { it.current && it.owner })
            .apply()
    }

    suspend fun mcpKeys(): List<McpKey> = guarded { client().mcpKeys(household!!) }

    suspend fun createMcpKey(key: NewMcpKey): McpKey = guarded { client().createMcpKey(household!!, key) }

    suspend fun revokeMcpKey(id: String) { guarded { client().revokeMcpKey(household!!, id) } }

    suspend fun approveWebLogin(code: String): WebLoginApproved =
        guarded { client().approveWebLogin(household!!, code) }

    suspend fun checkWebLogin(code: String): WebLoginRequest =
        guarded { client().checkWebLogin(household!!, code) }

    private companion object
}
