/*
 * Household record serialized with kotlinx.serialization, where name may be omitted as null but
 * createdAt is required.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable data class HouseholdInfo(val name: String? = null, val createdAt: Long)
