package nl.zalvoto.spinebound

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import nl.zalvoto.spinebound.shared.HttpPost
import nl.zalvoto.spinebound.shared.HttpStatusException
import nl.zalvoto.spinebound.shared.outsideUrl

/**
 * Hardcover sign-in over OAuth authorization code + PKCE.
 *
 * The token endpoint takes form-encoded bodies and answers with `access_token` / `refresh_token`
 * / `expires_in`. Stored tokens are read through [tokens] and new ones are handed to [save].
 */
class HardcoverOAuth(
    private val clientId: String,
    private val http: HttpPost,
    private val tokens: () -> HardcoverTokens?,
    private val save: (HardcoverTokens) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** The PKCE verifier and state of the sign-in still waiting for its redirect. */
    private var pending: Pair<String, String>? = null

    /** At most one refresh at a time. */
    private val mutex = Mutex()

    val available: Boolean get() = clientId.isNotBlank()

    /** Mint a PKCE pair + state and park the verifier until the redirect arrives. */
    fun authorizeUrl(): String {
        // 32 bytes give a 43-character unpadded base64url verifier, the shortest RFC 7636 allows.
        // 16 bytes give a 22-character state.
        val verifier = randomToken(32)
        val state = randomToken(16)
        pending = verifier to state
        return "${outsideUrl(AUTHORIZE)}?" + form(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to REDIRECT,
            "scope" to SCOPES,
            "state" to state,
            "code_challenge" to challenge(verifier),
            "code_challenge_method" to "S256",
        )
    }

    /** Redeem the redirect's code and save the tokens. [params] is the callback's query parameters. */
    suspend fun complete(params: Map<String, String?>) {
        val (verifier, state) = pending
            ?: throw HardcoverOAuthException("No Hardcover sign-in is waiting. Tap Connect Hardcover again.")
        // The verifier is dropped before the callback is checked, so a failed or repeated redirect
        // can never redeem it again. The next attempt needs a fresh authorizeUrl().
        pending = null
        val code = checkCallback(params, state)
        val body = form(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT,
            "client_id" to clientId,
            "code_verifier" to verifier,
        )
        val response = try {
            http.post(TOKEN, FORM, body)
        } catch (e: HttpStatusException) {
            // Only a client-side refusal becomes a reader-facing message. 429 and server errors go
            // up unchanged so the caller can treat them as transient.
            if (e.status in 400..499 && e.status != 429) {
                throw HardcoverOAuthException("Hardcover refused the sign-in (HTTP ${e.status}). Try again.")
            }
            throw e
        }
        save(parseTokens(response, previousRefresh = null))
    }

    /**
     * One refresh, after the access token [rejected] was refused by the API.
     *
     * @return whether a fresh access token now exists to retry with.
     */
    suspend fun refresh(rejected: String): Boolean {
        return mutex.withLock {
            val current = tokens() ?: return false
            // Several callers can fail with the same old token. Only the first one refreshes; the
            // others see a changed access token and just retry.
            if (current.access != rejected) {
                // Someone else refreshed while we waited.
                return true
            }
            val refresh = current.refresh
                ?: // No refresh token: nothing to renew with.
                return false
            try {
                val body = form(
                    "grant_type" to "refresh_token",
                    "refresh_token" to refresh,
                    "client_id" to clientId,
                )
                val response = http.post(TOKEN, FORM, body)
                // The answer may leave out the refresh token; the old one is kept then.
                save(parseTokens(response, previousRefresh = refresh))
                true
            } catch (e: HttpStatusException) {
                // Only 400 and 401 mean the refresh token is dead. Other statuses, such as 429 or
                // 5xx, are rethrown and keep the stored tokens for a later try.
                if (e.status !in 400..401) {
                    throw e
                }
                // The refresh token was rejected; the reader has to sign in again.
                false
            }
        }
    }

    /** Revoke both the refresh and the access token — best-effort, failures are ignored. */
    suspend fun revoke() {
        val current = tokens() ?: return
        // The refresh token goes first. Each post runs on its own, so a failure on one does not
        // stop the other. Stored tokens are not cleared here.
        for ((token, hint) in listOfNotNull(
            current.refresh?.let { it to "refresh_token" },
            current.access to "access_token",
        )) {
            runCatching {
                http.post(REVOKE, FORM, form("token" to token, "token_type_hint" to hint, "client_id" to clientId))
            }
        }
    }

    private fun parseTokens(response: String, previousRefresh: String?): HardcoverTokens {
        val json = Json.parseToJsonElement(response).jsonObject
        // Blank values count as absent, so a blank refresh_token falls back to previousRefresh.
        fun string(key: String): String? = json[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        // `expires_in` is optional; without it the expiry stays 0.
        val expiresIn = string("expires_in")?.toLongOrNull()
        val access = string("access_token") ?: throw HardcoverOAuthException("Hardcover sent no access token.")
        val refresh = string("refresh_token") ?: previousRefresh
        // For example, expires_in 3600 at now() = 1_000_000 gives expiresAt = 1_000_000 +
        // 3_600_000 = 4_600_000 ms.
        return HardcoverTokens(access, refresh, expiresAt = if (expiresIn != null) now() + expiresIn * 1000 else 0L)
    }

    companion object {
        const val ISSUER = "https://api.hardcover.app"
        const val REDIRECT = "spinebound://hardcover"

        private const val AUTHORIZE = "https://hardcover.app/oauth2/authorize"
        private const val TOKEN = "$ISSUER/oauth2/token"
        private const val REVOKE = "$ISSUER/oauth2/revoke"
        private const val SCOPES = "read:me read:catalog read:library"

        private val FORM = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )

        private val random = SecureRandom()
        private val base64 = Base64.getUrlEncoder().withoutPadding()

        /** `base64url(sha256(verifier))`, unpadded, per RFC 7636 §4. */
        fun challenge(verifier: String): String {
            // The verifier is base64url text, so ASCII covers every character.
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            return base64.encodeToString(digest)
        }

        /**
         * Check a redirect's parameters and hand back the authorization code.
         *
         * Fails on an `error` parameter, a `state` other than [expectedState], an `iss` other than
         * [ISSUER] as [outsideUrl] points it (also when it is missing), or a missing code.
         */
        fun checkCallback(params: Map<String, String?>, expectedState: String): String {
            params["error"]?.let { error ->
                throw HardcoverOAuthException(
                    if (error == "access_denied") "Hardcover sign-in was cancelled."
                    else "Hardcover refused the sign-in ($error).",
                )
            }
            if (params["state"] != expectedState) {
                throw HardcoverOAuthException("Hardcover's answer didn't match this sign-in. Try again.")
            }
            // A missing iss also fails, since null never equals ISSUER.
            if (params["iss"] != outsideUrl(ISSUER)) {
                throw HardcoverOAuthException("Hardcover's answer came from an unexpected issuer.")
            }
            return params["code"]?.takeIf { it.isNotBlank() } ?: throw HardcoverOAuthException("Hardcover sent no code.")
        }

        private fun randomToken(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).let(base64::encodeToString)

        private fun form(vararg pairs: Pair<String, String>): String =
            pairs.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8").replace("+", "%20")}" }
    }
}
