package nl.zalvoto.spinebound

import android.graphics.Bitmap
import nl.zalvoto.spinebound.shared.CoverCandidate

// Una carátula del grid: bytes + preview precalculado.
internal class CoverTile(
    val candidate: CoverCandidate,
    val bytes: ByteArray,
    val preview: Bitmap,
    val width: Int,
    val height: Int,
    val current: Boolean = false,
)
