/*
 * Drives SyncClient through the household jobs against an in-process SyncServer, mostly as two
 * devices A and B, and checks both the replies and the refusal codes. Each test makes a fresh
 * household with create(), adds B with joinB(), and calls the server through clients that carry
 * one device's token; clients made without a token are used only for calls that need no device.
 * The tests change the server's now, pageSize, coverQuota and minVersion mid-test to force expiry,
 * paging, quota and version refusals. refused() turns the expected SyncHttpException into a value
 * whose code or status is then asserted.
 */
package nl.zalvoto.spinebound

import android.app.Application
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import nl.zalvoto.spinebound.servers.SyncServer
import nl.zalvoto.spinebound.shared.Hlc
import nl.zalvoto.spinebound.shared.JoinRequest
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.NewDevice
import nl.zalvoto.spinebound.shared.OpKind
import nl.zalvoto.spinebound.shared.SeriesFacts
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SyncOp
import nl.zalvoto.spinebound.shared.normalizeCode
import nl.zalvoto.spinebound.shared.outsideUrl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.MessageDigest

/**
 * The household jobs through [SyncClient] against the sync server stand-in, two phones (A and B) in
 * one household; the server address comes from the outside-host setting, as "create" takes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncClientTest {
    private val server = SyncServer(features = setOf("readers", "seriescache"))
    /**
     * The property is set before outsideUrl runs so that the address it returns leads to this
     * server; server must therefore stay declared above this field.
     */
    private val address = run {
        System.setProperty("spinebound.hosts", server.url)
        outsideUrl("https://sync.example")
    }

    @After
    fun stop() {
        // Cleared so that this test's host setting does not carry over into other tests in the
        // same JVM.
        System.clearProperty("spinebound.hosts")
        server.close()
    }

    /**
     * The returned Joined carries the household id, A's device id and the token that A's later
     * clients send.
     */
    private fun create(): Joined = runBlocking { SyncClient(address).createHousehold(NewDevice("A", "android", "0.5.7")) }

    /** Phone B joins A's household through an invite link as the invite screen would share it. */
    private fun joinB(a: Joined, name: String = "B"): Joined = runBlocking {
        // Making an invite needs a device of the household, so this client carries A's token.
        val invite = SyncClient(address, a.deviceToken).invite(a.householdId)
        // The code is normalised, written into a link and parsed back, so the link format is
        // exercised too; the !! fails the test if parsing gives null.
        val link = InviteLink.parse(InviteLink(address, normalizeCode(invite.code)).toString(), "https://sync.example")!!
        // B joins at the server named in the parsed link, not at address.
        SyncClient(link.server).join(JoinRequest(link.code, name, "android", "0.5.7"))
    }

    /**
     * Field values may only be numbers, strings or null, because anything else fails the String?
     * cast. The nanoTime suffix keeps opIds distinct when one device writes the same key twice in
     * a test.
     */
    private fun op(by: Joined, table: String, key: String, kind: OpKind = OpKind.UPSERT, fields: List<Pair<String, Any?>> = emptyList()) =
        SyncOp(
            opId = "${by.deviceId}-$table-$key-${System.nanoTime()}",
            hlc = Hlc(System.currentTimeMillis(), 0, by.deviceId).toString(),
            device = by.deviceId,
            table = table,
            key = key,
            kind = kind,
            fields = fields.associate { (f, v) ->
                f to when (v) { is Number -> JsonPrimitive(v); else -> JsonPrimitive(v as String?) }
            },
        )

    /**
     * Hands back the caught exception; the AssertionError thrown when block returns normally is
     * not a SyncHttpException, so a call that succeeds fails the test.
     */
    private fun refused(block: suspend () -> Unit): SyncHttpException = runBlocking {
        try {
            block()
            throw AssertionError("not refused")
        } catch (e: SyncHttpException) {
            e
        }
    }

    @Test
    fun createInviteAndJoinWithTheCode() = runBlocking {
        val a = create()
        // The readers flag comes from the features given to the server above, and reading it needs
        // no token.
        assertTrue(SyncClient(address).features().readers)
        val b = joinB(a)
        assertEquals(a.householdId, b.householdId)
        val devices = SyncClient(address, b.deviceToken).devices(b.householdId)
        // Exactly one device is the owner and it is A; current marks the device whose token made
        // the call, here B.
        assertEquals(a.deviceId, devices.single { it.owner }.id)
        assertEquals(b.deviceId, devices.single { it.current }.id)
        assertEquals("invalid_code", refused { SyncClient(address).join(JoinRequest("WRONGCODE", "C")) }.code)
        // A link pasted before its last escape is complete is no invite.
        assertNull(InviteLink.parse("spinebound://join?code=ABCD-EFGH&server=https%3A%2", "https://sync.example"))
    }

    @Test
    fun anInviteIsUsedOnceAndRunsOut() {
        val a = create()
        val invite = runBlocking { SyncClient(address, a.deviceToken).invite(a.householdId) }
        runBlocking { SyncClient(address).join(JoinRequest(invite.code, "B")) }
        // The code that let B in is now refused with the same code as an unknown one.
        assertEquals("invalid_code", refused { SyncClient(address).join(JoinRequest(invite.code, "C")) }.code)
        val late = runBlocking { SyncClient(address, a.deviceToken).invite(a.householdId) }
        // Moving the server's clock just past the second invite's expiry gives a refusal code of
        // its own.
        server.now = { late.expiresAt + 1 }
        assertEquals("invite_expired", refused { SyncClient(address).join(JoinRequest(late.code, "C")) }.code)
    }

    @Test
    fun opsReachTheOtherPhonePageByPageAndThroughASnapshot() = runBlocking {
        val a = create()
        val b = joinB(a)
        val clientA = SyncClient(address, a.deviceToken)
        val clientB = SyncClient(address, b.deviceToken)
        clientA.push(a.householdId, listOf(op(a, "Work", "[\"w1\"]", fields = listOf("title" to "Dune")), op(a, "Work", "[\"w2\"]", fields = listOf("title" to "Emma"))))
        // With one op per page, the first pull stops after w1 and reports that more remain.
        server.pageSize = 1
        val first = clientB.pull(b.householdId, 0)
        assertTrue(first.more)
        // Pulling from the first page's lastSeq resumes at w2; the title arrives as a JSON string
        // literal, hence the quote trim.
        assertEquals(listOf("Emma"), clientB.pull(b.householdId, first.lastSeq).ops.map { it.fields.getValue("title").toString().trim('"') })
        // A non-owner may not merge readers; the rest of the batch goes through.
        val pushed = clientB.push(b.householdId, listOf(op(b, "MemberMerge", "[\"m1\",\"m2\"]"), op(b, "Work", "[\"w1\"]", OpKind.DELETE)))
        // Only the merge is rejected; the delete of w1 is applied, as the snapshot below shows.
        assertEquals(1, pushed.rejected.size)
        server.compact(a.householdId)
        // After compaction, seq 1 lies before the history the server kept, so an incremental pull
        // from it is refused.
        assertEquals("compacted", refused { clientA.pull(a.householdId, 1) }.code)
        val snapshot = clientA.snapshot(a.householdId)
        // The snapshot holds current rows only: B deleted w1, so just w2 remains.
        assertEquals(listOf("[\"w2\"]"), snapshot.ops.map { it.key })
        // Pulling from the snapshot's seq finds nothing newer, so lastSeq stays at that seq.
        assertEquals(snapshot.seq, clientA.pull(a.householdId, snapshot.seq).lastSeq)
    }

    @Test
    fun aCoverReachesTheOtherPhoneUntilTheStoreIsFull() = runBlocking {
        val a = create()
        val b = joinB(a)
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2, 3)
        // Covers are named by the lowercase hex SHA-256 of their bytes, two hex digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        SyncClient(address, a.deviceToken).putCover(a.householdId, sha, jpeg)
        val clientB = SyncClient(address, b.deviceToken)
        assertEquals(setOf(sha), clientB.coverList(b.householdId))
        assertArrayEquals(jpeg, clientB.cover(b.householdId, sha))
        // A name that was never uploaded yields null rather than a refusal.
        assertNull(clientB.cover(b.householdId, "0".repeat(64)))
        // The quota now equals the bytes already stored, so any further cover goes over it.
        server.coverQuota = jpeg.size.toLong()
        // Appending one byte gives a different cover with its own digest.
        val more = jpeg + 4
        val moreSha = MessageDigest.getInstance("SHA-256").digest(more).joinToString("") { "%02x".format(it) }
        assertEquals("quota", refused { clientB.putCover(b.householdId, moreSha, more) }.code)
    }

    @Test
    fun renameHandOverRevokeAndDelete() = runBlocking {
        val a = create()
        val b = joinB(a, name = "Kitchen phone")
        val clientA = SyncClient(address, a.deviceToken)
        clientA.rename(a.householdId, "De Vries")
        assertEquals("De Vries", SyncClient(address, b.deviceToken).info(b.householdId).name)
        assertEquals("confirm_mismatch", refused { clientA.setOwner(a.householdId, b.deviceId, "other") }.code)
        // The confirmation must match B's device name; here it differs from that name only in case
        // and is accepted.
        clientA.setOwner(a.householdId, b.deviceId, "kitchen phone")
        // After the hand-over A is no longer the owner and may not delete the household.
        assertEquals("owner_only", refused { clientA.deleteHousehold(a.householdId) }.code)
        SyncClient(address, b.deviceToken).revoke(b.householdId, a.deviceId)
        // A revoked token is refused at the HTTP level with status 401, not with a refusal code.
        assertEquals(401, refused { clientA.devices(a.householdId) }.status)
        SyncClient(address, b.deviceToken).deleteHousehold(b.householdId)
        assertEquals("household_deleted", refused { SyncClient(address, b.deviceToken).info(b.householdId) }.code)
        server.minVersion = 6000
        // With minVersion raised to 6000, even a creation without a token is refused with
        // updateRequired set.
        assertTrue(refused { SyncClient(address).createHousehold(NewDevice("C")) }.updateRequired)
    }

    @Test
    fun catalogueVolumesComeFromWhatHouseholdsPushed() = runBlocking {
        val a = create()
        val other = create()
        // A second household pushes a series, a work with an ISBN, and the link that places that
        // work at position 2 in the series.
        SyncClient(address, other.deviceToken).push(other.householdId, listOf(
            op(other, "Series", "[\"s9\"]", fields = listOf("name" to "Dune Chronicles")),
            op(other, "Work", "[\"w2\"]", fields = listOf("title" to "Dune Messiah", "authors" to "Frank Herbert", "isbn13" to "9780441172696")),
            op(other, "WorkSeries", "[\"w2\",\"s9\"]", fields = listOf("position" to 2.0)),
        ))
        val client = SyncClient(address, a.deviceToken)
        // A's series name differs from the other household's only in case.
        client.push(a.householdId, listOf(op(a, "Series", "[\"s1\"]", fields = listOf("name" to "Dune chronicles"))))
        client.putSeriesFacts(a.householdId, SeriesFacts("9780441172696", series = listOf(SeriesHint("Dune Chronicles", 2.0))))
        val volumes = client.catalogueVolumes(a.householdId, "s1")
        // The volume listed for A's series comes from the other household's push, matched despite
        // the difference in case.
        assertEquals(listOf(2.0 to "Dune Messiah"), volumes.map { it.position to it.title })
        assertEquals(listOf("Frank Herbert"), client.seriesVolumes(a.householdId, "Dune Chronicles", "Frank Herbert").single().authors)
        assertEquals("Dune Messiah", client.hardcoverBook(a.householdId, "9780441172696", null, null).book?.title)
    }

    @Test
    fun approveAWebLoginCodeOnce() = runBlocking {
        val a = create()
        val code = server.newWebLogin("Firefox on Linux", clientName = "Claude")
        val client = SyncClient(address, a.deviceToken)
        // The lowercased code is accepted by the check, which returns the client name given to the
        // server.
        assertEquals("Claude", client.checkWebLogin(a.householdId, code.lowercase()).clientName)
        assertEquals("Firefox on Linux", client.approveWebLogin(a.householdId, code).browser)
        assertEquals(a.householdId, server.webLoginHousehold(code))
        // A code that has been approved cannot be approved again.
        assertEquals("invalid_code", refused { client.approveWebLogin(a.householdId, code) }.code)
    }
}
