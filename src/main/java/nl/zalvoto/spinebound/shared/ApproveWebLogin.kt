package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Approves a web login identified by its `code`. */
@Serializable
data class ApproveWebLogin(val code: String)
