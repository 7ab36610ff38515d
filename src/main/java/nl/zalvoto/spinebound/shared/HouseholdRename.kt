package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Gives the household a new display [name]; null clears it. */
@Serializable
data class HouseholdRename(val name: String?)
