package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** JSON error body: an error message and an optional update URL. */
@Serializable
public data class ErrorBody(val error: String, val updateUrl: String? = null)
