package nl.zalvoto.spinebound

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.HttpGet
import nl.zalvoto.spinebound.shared.HttpPost
import nl.zalvoto.spinebound.shared.HttpStatusException
import nl.zalvoto.spinebound.stubs.LookupServer
import nl.zalvoto.spinebound.stubs.LookupServer.Book
import nl.zalvoto.spinebound.stubs.LookupServer.Service

/** The app's GET as AppHttpGet makes it through [HttpRequest] (404 → null), without a SpineboundApp. */
internal val appGet = object : HttpGet {
    override suspend fun get(url: String, headers: Map<String, String>): String? = try {
        withContext(Dispatchers.IO) { HttpRequest(url, "GET", headers, null).execute() }
    } catch (error: HttpStatusException) {
        if (error.status == 404) null else throw error
    }
}

/** The app's POST as HardcoverPost makes it through [HttpRequest], without a SpineboundApp. */
internal val appPost = object : HttpPost {
    override suspend fun post(url: String, headers: Map<String, String>, body: String?): String =
        withContext(Dispatchers.IO) { HttpRequest(url, "POST", headers, body).execute() }
}

/** A dozen books in two series (one with a Dutch translation), and standalones known to fewer services. */
internal val catalogue = listOf(
    Book("9780300000016", "Tidewater", listOf("Mara Quill"), "0300000014", subjects = listOf("Fantasy", "Sea stories"),
        description = "A salt-road caravan follows the tide.", publisher = "Gull Press", year = 2011, pages = 412,
        format = "Paperback", series = "The Salt Roads", position = 1.0),
    Book("9780300000023", "Stormglass", listOf("Mara Quill"), "0300000022", subjects = listOf("Fantasy"),
        series = "The Salt Roads", position = 2.0),
    Book("9780300000030", "Lanternfall", listOf("Mara Quill"), "0300000030", series = "The Salt Roads", position = 3.0),
    Book("9789020000016", "Getijdenwater", listOf("Mara Quill"), "9020000012", originalTitle = "Tidewater", language = "nl",
        series = "The Salt Roads", position = 1.0, services = setOf(Service.OPEN_LIBRARY, Service.GOOGLE_BOOKS)),
    Book("9789020000023", "Het lichtschip", listOf("Jonas Veer"), "9020000020", language = "nl", series = "Havenlichten", position = 1.0),
    Book("9789020000030", "De vuurtoren", listOf("Jonas Veer"), "9020000039", language = "nl", series = "Havenlichten", position = 2.0),
    Book("9780300000047", "Quiet Orchard", listOf("Elin Barrow"), "0300000049", subjects = listOf("Gardening"),
        covers = setOf(Service.GOOGLE_BOOKS)),
    Book("9780300000054", "Paper Moths", listOf("Elin Barrow"), "0300000057", services = setOf(Service.GOOGLE_BOOKS)),
    Book("9780300000061", "The Long Winter Garden", listOf("Tomas Reyes"), "0300000065"),
    Book("9780300000078", "Copper and Ash", listOf("Tomas Reyes"), "0300000073"),
    Book("9780300000085", "Northern Clockwork", listOf("Ada Linde"), "0300000081"),
    Book("9780300000092", "Small Hours", listOf("Ada Linde"), "030000009X", services = setOf(Service.OPEN_LIBRARY)),
)

/** The outside-hosts setting a stand-in took over, given back when it stops. */
private var hostsBefore: String? = null

/** A stand-in holding [catalogue], with every outside host pointed at it until it is closed. */
internal fun lookupServer(): LookupServer = LookupServer().apply {
    books += catalogue
    hostsBefore = System.getProperty("spinebound.hosts")
    System.setProperty("spinebound.hosts", baseUrl)
}

internal fun LookupServer.stop() {
    hostsBefore?.let { System.setProperty("spinebound.hosts", it) } ?: System.clearProperty("spinebound.hosts")
    close()
}
