package nl.zalvoto.spinebound

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.HttpGet
import nl.zalvoto.spinebound.shared.HttpPost
import nl.zalvoto.spinebound.shared.HttpStatusException
import nl.zalvoto.spinebound.stubs.LookupServer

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

/** The outside-hosts setting a stand-in took over, given back when it stops. */
private var hostsBefore: String? = null

/** A stand-in holding the catalogue file's books, with every outside host pointed at it until it is closed. */
internal fun lookupServer(): LookupServer = LookupServer().apply {
    hostsBefore = System.getProperty("spinebound.hosts")
    System.setProperty("spinebound.hosts", baseUrl)
}

internal fun LookupServer.stop() {
    hostsBefore?.let { System.setProperty("spinebound.hosts", it) } ?: System.clearProperty("spinebound.hosts")
    close()
}
