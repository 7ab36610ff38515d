package nl.zalvoto.spinebound

import java.net.URLDecoder
import java.net.URLEncoder
import nl.zalvoto.spinebound.shared.normalizeCode

/**
 * An invitation to a household: the sync [server] it lives on and the invite [code]. As text it is
 * the link `spinebound://join?server=…&code=…` that the invite QR code and the share sheet carry.
 */
data class InviteLink(val server: String, val code: String) {

    override fun toString(): String =
        "$SCHEME?server=${URLEncoder.encode(server, "UTF-8")}&code=${URLEncoder.encode(code, "UTF-8")}"

    companion object {
        private const val SCHEME = "spinebound://join"

        /**
         * The base URL of [server], without a trailing slash. A bare host name gets `https://`; plain
         * `http://` is kept only for this machine (127.0.0.1, localhost), any other host is asked over
         * `https://`.
         */
        fun serverUrl(server: String): String {
            val trimmed = server.trim().trimEnd('/')
            if (trimmed.startsWith("https://")) return trimmed
            if (trimmed.startsWith("http://")) {
                val host = trimmed.removePrefix("http://").substringBefore('/').substringBefore(':')
                return if (host == "127.0.0.1" || host == "localhost") trimmed
                else "https://" + trimmed.removePrefix("http://")
            }
            return "https://$trimmed"
        }

        /**
         * The invite in [text]: a join link anywhere in it (shared text may carry words around the
         * link), or a typed invite code, which is on [defaultServer]. Null when it holds neither.
         */
        fun parse(text: String, defaultServer: String): InviteLink? {
            val start = text.indexOf(SCHEME)
            if (start >= 0) {
                val link = text.substring(start).takeWhile { !it.isWhitespace() }
                val params = link.substringAfter('?', "").split('&').mapNotNull { part ->
                    part.split('=', limit = 2).takeIf { it.size == 2 }
                        ?.let { (k, v) ->
                            k to (try { URLDecoder.decode(v, "UTF-8") } catch (e: IllegalArgumentException) { return null })
                        }
                }.toMap()
                val code = params["code"]?.let(::normalizeCode)?.takeIf { it.isNotEmpty() } ?: return null
                return InviteLink(params["server"]?.takeIf { it.isNotBlank() } ?: defaultServer, code)
            }
            // A typed code: letters and digits, perhaps grouped with spaces or dashes.
            val typed = text.trim()
            if (typed.isEmpty() || typed.any { !it.isLetterOrDigit() && it != '-' && it != ' ' }) return null
            return normalizeCode(typed).takeIf { it.length >= 6 }?.let { InviteLink(defaultServer, it) }
        }
    }
}
