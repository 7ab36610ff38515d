/*
 * Serializable box set details; every field has a default, so missing keys still decode.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class BoxSetInfo(
    val volumes: Int? = null,
    val titles: List<String> = emptyList(),
    val first: Int? = null,
)
