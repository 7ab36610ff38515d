package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Hands the owner role to [device]; [confirm] is what the owner typed to confirm it. */
@Serializable
data class SetOwner(val device: String, val confirm: String)
