package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.primarySeries

@Composable
fun BookcaseSpine(
    item: BrowseItem,
    readingKey: String?,
    format: BookFormat?,
    height: Dp,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    outlined: Boolean = false,
) {
    val work = item.item.work
    val place = primarySeries(item.item)
    val width = (bookcaseSpineWidth(work.pageCount) * scale).dp
    // This is false when no reading key is given or the item has no entry for it.
    val isRead = readingKey != null && item.reading[readingKey]?.status == ReadingStatus.READ

    if (outlined) {
        Box(
            modifier
                .testTag("outlined:${item.item.copy.id}")
                .border(2.dp, Night.candle, RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                .padding(start = 3.dp, top = 3.dp, end = 3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Recurse with a fresh Modifier and the default outlined = false so the caller's
            // modifier sizes only the bordered box and the spine draws once inside it. There is no
            // bottom padding, so the spine sits flush on the shelf edge.
            BookcaseSpine(item, readingKey, format, height, Modifier, scale = scale)
        }
        return
    }

    val background = modifier
        .width(width)
        .height(height)
        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
        .background(Color(bookcaseFill(place?.series?.id ?: work.id).toULong()))
        .let { if (isRead) it.drawBehind { drawCheck(this, Night.ink) } else it }
        .let {
            if (format != null) {
                it.drawWithContent {
                    // Content is drawn first so the 5 dp format band paints over the top of the
                    // spine rather than under it.
                    drawContent()
                    drawRect(
                        format.tint,
                        size = Size(size.width, 5.dp.toPx()),
                    )
                }
            } else {
                it
            }
        }
        .semantics {
            // Null parts are dropped, for example "Title, Series #3, read", or just "Title" with
            // no series or reading status.
            contentDescription = listOfNotNull(
                work.title,
                place?.let { "${it.series.name}${it.entry.position?.let { p -> " #${number(p)}" } ?: ""}" },
                if (isRead) "read" else null,
            ).joinToString(", ")
        }
        .testTag("spine:${item.item.copy.id}")

    Box(background, contentAlignment = Alignment.TopStart) {
        // On tiny spines we draw only the coloured block.
        if (scale >= 0.8f) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp, bottom = if (isRead) width * 0.6f else 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val position = place?.entry?.position
                if (position != null) {
                    Text(
                        number(position),
                        color = Night.ink,
                        style = Type.micro.copy(fontSize = 11.sp),
                        maxLines = 1,
                    )
                }
                // Weight gives the rotated title all the height left below the number.
                Box(Modifier.weight(1f).padding(top = 4.dp), contentAlignment = Alignment.Center) {
                    Text(
                        work.title,
                        Modifier
                            .vertical()
                            .testTag("title:${item.item.copy.id}"),
                        color = Night.ink,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = if (width < 22.dp) 10.sp else 11.sp,
                            fontFamily = fraunces,
                            lineHeight = 12.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
