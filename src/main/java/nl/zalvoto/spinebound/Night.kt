package nl.zalvoto.spinebound

import androidx.compose.ui.graphics.Color

/**
 * Every colour here is fully opaque (alpha byte FF), so drawing one over another covers it rather
 * than blending; any translucency must be applied where it is used.
 */
object Night {
    val background = Color(0xFF17121F)
    val dusk       = Color(0xFF231B30)
    val selected   = Color(0xFF2A2036)
    val border     = Color(0xFF3A2F4F)
    val outline    = Color(0xFF5A4A78)
    val text       = Color(0xFFF4EAD8)
    val muted      = Color(0xFFBFB2CF)
    val candle     = Color(0xFFE8B45A)
    val starlight  = Color(0xFFF3D08E)
    val ink        = Color(0xFF1D1526)
    val amethyst   = Color(0xFF7A5BB5)
    val moonlight  = Color(0xFFAFC0FF)
    /** Muted coral for warnings and destructive actions. */
    val error      = Color(0xFFFFA49A)
    /** Deep plum for scrims — near-black with a whisper of colour, never grey. */
    val plum       = Color(0xFF2E2440)
    /** Pale accent button text for buttons used off the dark ground. */
    val secondary  = Color(0xFFDCD0E6)
    /** The navigation bar — a touch deeper than [dusk]. */
    val tabBar     = Color(0xFF1D1626)
    /** The deepest ground, beneath even the nav bar. */
    val deep       = Color(0xFF0F0B15)
    /** A sage green for scene details. */
    val sage       = Color(0xFF8CC59A)
}
