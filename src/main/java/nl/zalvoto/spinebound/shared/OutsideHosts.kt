package nl.zalvoto.spinebound.shared

/**
 * The one setting for every outside host the app calls. Unset, a URL goes to its own host. Set (the system
 * property `spinebound.hosts`, e.g. `http://127.0.0.1:8080`), every outside URL goes to that base instead, with
 * its host as the first path segment: `https://openlibrary.org/isbn/1.json` becomes
 * `http://127.0.0.1:8080/openlibrary.org/isbn/1.json`, so that one local stand-in serves them all.
 */
fun outsideUrl(url: String): String {
    val base = System.getProperty("spinebound.hosts")?.takeIf { it.isNotBlank() } ?: return url
    if (url.startsWith(base)) return url
    return base.trimEnd('/') + "/" + url.substringAfter("://")
}
