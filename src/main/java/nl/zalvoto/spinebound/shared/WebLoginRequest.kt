package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

// Web login request: [browser] is required; [clientName], [redirectHost] and [scope] are optional.
@Serializable
data class WebLoginRequest(
    val browser: String,
    val clientName: String? = null,
    // Host to return the session to.
    val redirectHost: String? = null,
    // Optional scope for the login.
    val scope: McpScope? = null,
)
