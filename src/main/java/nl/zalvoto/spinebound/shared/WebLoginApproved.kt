/*
 * Carries a single browser string as a serializable value.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and the property name browser becomes the
 * encoded field key.
 */
@Serializable
data class WebLoginApproved(val browser: String)
