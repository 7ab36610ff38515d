package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.HardcoverBook
import nl.zalvoto.spinebound.shared.HardcoverBooks
import nl.zalvoto.spinebound.shared.HardcoverVolume
import nl.zalvoto.spinebound.shared.Isbn

/**
 * [HardcoverBooks] answered through the household's sync server. The sync client is built per
 * call, so this reports unconnected while the household or the server is not set.
 */
class HouseholdSyncServerHardcover(private val sync: HouseholdSync) : HardcoverBooks {
    override val connected: Boolean
        get() {
            val st = sync.status.value
            // Reported connected only when the status allows Hardcover and both household and
            // server are set, since each call builds its client from them.
            return st.connected && st.hardcover && sync.household != null && sync.server != null
        }

    override suspend fun find(isbn: Isbn?, title: String?, author: String?): HardcoverBook? =
        sync.client().hardcoverBook(sync.household ?: error("not in a household"), isbn?.isbn13, title, author).book

    override suspend fun seriesVolumes(id: Long?, name: String, authors: Collection<String>): List<HardcoverVolume>? {
        // A series given by id gets null with no lookup; otherwise only the name and first author
        // are sent.
        if (id != null) return null
        return sync.client()
            .seriesVolumes(sync.household ?: error("not in a household"), name, authors.firstOrNull())
            .map { v -> HardcoverVolume(v.position, v.title, v.authors, v.coverUrl, v.isbn13.takeIf { it != null }?.let { Isbn.parse(it) }) }
    }
}
