package nl.zalvoto.spinebound

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.Member

/** Tap an owner chip: toggle the member in the selected set. */
private fun toggleOwner(onChange: (Set<String>) -> Unit, wasSelected: Boolean, set: Set<String>, m: Member) =
    // When selected, drop the member from the set; otherwise add them.
    onChange(if (wasSelected) set - m.id else set + m.id)

/** A 44 dp circular button (candle when [dusk] is set, dusk otherwise) with a 20 dp stroke icon. */
@Composable
private fun RoundIconButton(desc: String, path: List<String>, dusk: Boolean = false, onClick: () -> Unit) =
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(if (dusk) Night.candle else Night.dusk)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) { StrokeIcon(if (dusk) Night.ink else Night.text, path, 20.dp) }

/**
 * The scan frame: a dashed candle outline with rounded top corners, two starlight dots and a
 * starlight scan line. Drawn in the frame's own 272×172 coordinates, scaled to the Compose size.
 */
@Composable
private fun ScanFrame() {
    // The frame outline, parsed once.
    val arches = remember { PathParser().parsePathString("M2 170 V70 A68 68 0 0 1 70 2 H202 A68 68 0 0 1 270 70 V170").toPath() }
    // Canvas sizes are in pixels, so every coordinate below is in the frame's 272×172 units and is
    // scaled up here. The outline sits 2 units inside the edges, which leaves room for half of its
    // 2.5-unit stroke.
    Canvas(Modifier.size(272.dp, 172.dp)) {
        // Worked example: at 3× density the width is 816 px, so s = 3. Taking the scale from the
        // width alone keeps the arches circular rather than stretched.
        val s = size.width / 272f        // same scale on both axes (the frame is 272×172)
        // The pivot must be the origin; scale's default pivot is the centre, which would shift the
        // drawing away from the top-left. Stroke widths and dash lengths scale along with the
        // geometry.
        withTransform({ scale(s, s, Offset.Zero) }) {
            // Outline arches.
            drawPath(
                arches, Night.candle,
                style = Stroke(width = 2.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)),
            )
            // Starlight dots near the top corners.
            listOf(30f to 27f, 244f to 30f).forEach { (x, top) ->
                drawCircle(Night.starlight, radius = 2.5f, center = Offset(x, top))
            }
            // Scan line, fading out at both ends.
            drawLine(
                Brush.horizontalGradient(listOf(Color.Transparent, Night.starlight, Color.Transparent), 30f, 242f),
                Offset(30f, 105f), Offset(242f, 105f), strokeWidth = 2f, cap = StrokeCap.Round,
            )
        }
    }
}
