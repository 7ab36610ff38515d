/*
 * Draws the small visual pieces of a book: a cover, a row of owner color dots and a five-star
 * rating. Cover stacks three layers in one box: a gradient panel with the title and author, an
 * optional image, and a badge for digital formats. The image comes from a local cover file, else
 * the server's copy, else coverUrl, and falls back to coverUrl when the first choice fails to
 * load. Stars draws each star twice from starPath, once empty and once clipped to its share of the
 * rating.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Rating

// The cover: gradient panel with a spine-shadow band and the title and author as text, overlaid by the cover image when one is available.
@Composable
fun Cover(
    coverUrl: String?,
    title: String,
    author: String,
    width: Dp,
    height: Dp,
    coverFileName: String? = null,
    format: BookFormat? = null,
) {
    // Left corners are tighter than right ones, matching the spine band drawn along the left edge.
    val shape = RoundedCornerShape(topStart = 3.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 3.dp)
    // Covers 100dp wide or more get an 18dp shadow and smaller ones 3dp, so large covers stand out
    // more.
    Box(
        modifier = Modifier
            .testTag("cover")
            .size(width, height)
            .shadow(if (width >= 100.dp) 18.dp else 3.dp, shape)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Night.amethyst.copy(alpha = 0.7f), Night.ink)))
            .drawWithContent { // spine shadow
                // Drawing the content first puts the band over everything in the box, the cover
                // image included; a 120dp cover gets an 8.4dp band.
                drawContent()
                drawRect(
                    Color.Black.copy(alpha = 0.35f),
                    size = Size(size.width * 0.07f, size.height),
                )
            },
    ) {
        // The start padding of width/8 keeps the text past the 7% spine band: an 80dp cover gets
        // 10dp of padding against a 5.6dp band.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = width / 8, top = 6.dp, end = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The font scale follows the cover width, with 40dp as the base: a 40dp cover gives s
            // = 1 and a 9sp title, while 120dp gives 3, capped to 2.5, so a 22.5sp title.
            val s = (width.value / 40f).coerceAtMost(2.5f)
            Text(
                text = title,
                color = Night.text,
                fontSize = (9 * s).sp,
                lineHeight = (10.5 * s).sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = fraunces,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
            Text(
                author.uppercase(),
                color = Night.text.copy(alpha = 0.75f),
                fontSize = (6 * s).sp,
                lineHeight = (7 * s).sp,
                maxLines = 2,
            )
        }
        // The application context must be a SpineboundApp, or the cast throws.
        val appContext = LocalContext.current.applicationContext as SpineboundApp
        // Prefer a locally stored cover file, otherwise the server's copy of it.
        val localCover = remember(coverFileName) {
            // Keyed on coverFileName, so the file check runs again only when the name changes; a
            // null name gives a null localCover.
            coverFileName?.let { appContext.covers.file(it).takeIf(File::exists) ?: appContext.sync.serverCover(it) }
        }
        // Also keyed on coverFileName, so a new file name clears any earlier load failure.
        var localCoverFailed by remember(coverFileName) { mutableStateOf(false) }
        // When both localCover and coverUrl are null, no image is drawn and the gradient with its
        // text stays visible.
        val model = (if (localCover != null && !localCoverFailed) localCover else null) ?: coverUrl
        if (model != null) {
            // The image comes after the Column, so it covers the text. The identity check in
            // onError means only a failing local cover sets the flag; a failing coverUrl leaves it
            // alone.
            AsyncImage(
                model = model,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                // When the local/server cover fails to load, fall back to coverUrl.
                onError = { if (model === localCover) localCoverFailed = true },
                contentScale = ContentScale.Crop,
            )
        }
        // The badge is drawn last, so it sits on top of the image in the bottom-right corner.
        if (format != null && format.isDigital) {
            FormatBadge(format, width, modifier = Modifier.align(Alignment.BottomEnd).padding(3.dp))
        }
    }
}

// Owner color replaces text labels - one dot per owner.
@Composable
fun OwnerDots(owners: List<Member>, dotSize: Dp = 8.dp) {
    // Screen readers get the owners' names, since the colors alone carry no label.
    Row(
        Modifier.semantics { contentDescription = "Owned by " + owners.joinToString { it.name } },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one dot per list entry, in list order; an empty list draws no dots.
        owners.forEach { owner ->
            Box(
                Modifier
                    .size(dotSize)
                    .clip(CircleShape)
                    .background(parseColor(owner.color)),
            )
        }
    }
}

// Five-star visualization; each star covers four rating units and is partially filled by clipping.
@Composable
fun Stars(ratingHalf: Int?, starSize: Dp = 18.dp) {
    val description = if (ratingHalf != null) "Rated ${Rating.format(ratingHalf)} out of 5" else "Not rated"
    Row(Modifier.semantics { contentDescription = description }, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until 5) {
            // Each star takes four units. For ratingHalf = 10: star 0 gets 10, capped to 4 (full);
            // star 1 gets 6, capped to 4 (full); star 2 gets 2 (half); stars 3 and 4 get negative
            // values, raised to 0. A null rating leaves every star empty.
            val fill = (((ratingHalf ?: 0) - i * 4).coerceIn(0, 4)) / 4f
            Canvas(Modifier.size(starSize)) {
                // The radius is 1.5px short of half the canvas, so the points sit slightly in from
                // the edges.
                val star = starPath(size.width / 2, size.height / 2, size.minDimension / 2 - 1.5f)
                // The outline width scales with the star, at 1.5/24 of its size.
                val outline = Stroke(width = size.minDimension * 1.5f / 24f, join = StrokeJoin.Round)
                drawPath(star, Night.plum)
                drawPath(star, Night.amethyst, style = outline)
                // The filled copy is clipped from the left edge to the fill fraction; a fill of 0
                // gives a zero-width clip and leaves only the empty star.
                clipRect(right = size.width * fill) {
                    drawPath(star, Night.candle)
                    drawPath(star, Night.candle, style = outline)
                }
            }
        }
    }
}

/**
 * Builds ten vertices 36° apart, alternating between the outer radius and an inner radius of 0.48
 * times it.
 */
private fun starPath(cx: Float, cy: Float, outer: Float): Path {
    val inner = outer * 0.48f
    val path = Path()
    for (k in 0 until 10) {
        val r = if (k % 2 == 0) outer else inner
        // k = 0 gives -π/2, and since canvas y grows downward, that is the top point; odd k lands
        // on the inner notches between points.
        val ang = k * PI / 5 + -PI / 2
        val x = cx + (r * cos(ang)).toFloat()
        val y = cy + (r * sin(ang)).toFloat()
        if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing joins the last inner vertex back to the top point.
    path.close()
    return path
}
