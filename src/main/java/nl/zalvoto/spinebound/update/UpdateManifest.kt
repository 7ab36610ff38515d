package nl.zalvoto.spinebound.update

import kotlinx.serialization.Serializable

/**
 * Metadata describing the latest published release.
 *
 * Shape is intentional:
 *  - [versionCode] is the source of truth for "is this newer?" — never compares versionName, which
 *    is human text that can drift ("1.5.0-pre" vs "1.5.0") and gives us no monotonic integer.
 *  - [apkUrl] is where the APK is downloaded from.
 *  - [sha256] is the expected hash of the APK bytes.
 *  - [changelog] is the "all patch notes since the one you have" surface — newest first.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long = 0L,
    val minSdk: Int = 0,
    val releasedAt: String = "",
    val changelog: List<ChangelogEntry> = emptyList(),
)
