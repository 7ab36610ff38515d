/*
 * Shows a photo in a 2:3 frame inside a full-screen dialog, lets the user pinch and drag it, and
 * passes the cropped bitmap to onUse. Gestures update zoom and offset state; the canvas and the
 * crop button both turn that state into pixels through totalScale and clampOffset. The drawing and
 * the cut rectangle therefore always match what is on screen. The crop cannot run until the frame
 * has been measured.
 */
package nl.zalvoto.spinebound

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Upper bound for the zoom multiplier. The lower bound of 1 keeps the cover-fit scale as the
 * smallest allowed size.
 */
private const val MAX_ZOOM = 5f

@Composable
fun CoverCropDialog(
    photo: Bitmap,
    onUse: (Bitmap) -> Unit,
    onCancel: () -> Unit,
) {
    // Multiplier on top of the cover-fit scale, kept in 1..MAX_ZOOM.
    var zoom by remember { mutableStateOf(1f) }
    // Shift of the image centre from the frame centre, in frame pixels.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Measured canvas size, which stays IntSize.Zero until the first layout.
    var frame by remember { mutableStateOf(IntSize.Zero) }
    // The bitmap is re-wrapped only when a different photo is passed in.
    val imageBitmap = remember(photo) { photo.asImageBitmap() }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Crop cover", style = MaterialTheme.typography.titleLarge)
            Text(
                "Pinch to zoom, drag to move.",
                color = Night.muted,
                style = MaterialTheme.typography.bodyMedium,
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(2f / 3f)
                        .border(2.dp, Night.starlight)
                        .onSizeChanged { frame = it }
                        .pointerInput(photo) {
                            detectTransformGestures(panZoomLock = false) { _, pan, scaleFactor, _ ->
                                zoom = (zoom * scaleFactor).coerceIn(1f, MAX_ZOOM)
                                // Zoom is updated first, so the pan is clamped against the new
                                // scale's overflow.
                                offset = clampOffset(photo, frame, zoom, offset + pan)
                            }
                        },
                ) {
                    val scale = totalScale(photo, frame, zoom)
                    // The offset is clamped again here because the frame may have been resized
                    // since the offset was stored.
                    val o = clampOffset(photo, frame, zoom, offset)
                    val w = photo.width * scale
                    val h = photo.height * scale
                    // Centres the scaled image in the canvas, then shifts it by the clamped
                    // offset.
                    val left = (size.width / 2f + o.x - w / 2f).roundToInt()
                    val top = (size.height / 2f + o.y - h / 2f).roundToInt()
                    drawImage(
                        image = imageBitmap,
                        dstOffset = IntOffset(left, top),
                        dstSize = IntSize(w.roundToInt(), h.roundToInt()),
                    )
                }
            }

            ActionRow {
                PillOutlinedButton("Cancel", Modifier.weight(1f), onClick = onCancel)
                // With a zero frame, totalScale returns 0 and the divisions below would produce
                // non-finite values.
                PillButton("Use crop", Modifier.weight(1f), enabled = frame != IntSize.Zero) {
                    val scale = totalScale(photo, frame, zoom)
                    val o = clampOffset(photo, frame, zoom, offset)
                    // Frame size converted into bitmap pixels, so the cut matches exactly what the
                    // frame shows.
                    val sX = (frame.width.toFloat() / scale).roundToInt().coerceIn(1, photo.width)
                    val sY = (frame.height.toFloat() / scale).roundToInt().coerceIn(1, photo.height)
                    // Example: a 1000×1500 photo in a 600×900 frame at zoom 2 gives scale 1.2, so
                    // sX=500. With o.x=0, sxRaw=250 (a centred cut); with o.x=300, sxRaw=0 (the
                    // left edge).
                    val sxRaw =
                        (((photo.width * scale - frame.width) / 2f) / scale - o.x / scale).roundToInt()
                    val syRaw =
                        (((photo.height * scale - frame.height) / 2f) / scale - o.y / scale).roundToInt()
                    // Keeps the rectangle inside the bitmap after rounding, which createBitmap
                    // requires.
                    val sx = sxRaw.coerceIn(0, photo.width - sX)
                    val sy = syRaw.coerceIn(0, photo.height - sY)
                    onUse(Bitmap.createBitmap(photo, sx, sy, sX, sY))
                }
            }
        }
    }
}

private fun totalScale(bitmap: Bitmap, frame: IntSize, zoom: Float): Float {
    // Takes the larger axis ratio so both sides reach the frame at zoom 1. Example: a 1000×1500
    // photo in a 600×800 frame gives max(0.6, 0.533)=0.6.
    val base = max(frame.width.toFloat() / bitmap.width, frame.height.toFloat() / bitmap.height)
    return base * zoom
}

/** Cover crop: keep the image covering the frame — no empty space. */
private fun clampOffset(bitmap: Bitmap, frame: IntSize, zoom: Float, offset: Offset): Offset {
    val scale = totalScale(bitmap, frame, zoom)
    // The image can move at most half of its overflow each way before an edge enters the frame.
    // The value is 0 when the image is no wider than the frame.
    val maxX = max(0f, ((bitmap.width * scale) - frame.width) / 2f)
    val maxY = max(0f, ((bitmap.height * scale) - frame.height) / 2f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
