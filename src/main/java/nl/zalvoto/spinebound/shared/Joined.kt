package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Reply to [JoinRequest]. */
@Serializable
data class Joined(
    val householdId: String,
    val deviceId: String,
    val deviceToken: String,
    val members: List<MemberInfo>,
    val memberId: String? = null,
)
