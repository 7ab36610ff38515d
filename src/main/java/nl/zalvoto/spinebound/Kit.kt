package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import nl.zalvoto.spinebound.shared.CopyState
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.ReadingStatus

/**
 * A choice chip: [label] after an optional [leading] mark, outlined, and filled while [selected].
 * [radio] announces it as one option of a group (else as a toggle); [important] marks a selected
 * chip in candle instead of amethyst. A disabled chip is dimmed and ignores taps.
 */
@Composable
fun SpineChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    important: Boolean = false,
    radio: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) {
    val accent = if (important) Night.candle else Night.amethyst
    val shape = RoundedCornerShape(Radius.chip)
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(if (selected) Night.selected else Color.Transparent)
            .border(1.dp, if (selected) accent else Night.border, shape)
            .selectable(selected, enabled, if (radio) Role.RadioButton else Role.Checkbox, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Text(
            label,
            color = if (selected) (if (important) Night.candle else Night.text) else Night.muted,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Chips that wrap onto as many lines as they need, [Gap.item] apart both ways. */
@Composable
fun ChipFlowRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(Gap.item),
    content: @Composable FlowRowScope.() -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalArrangement = Arrangement.spacedBy(Gap.item),
        content = content,
    )
}

/**
 * A line icon: each of [paths] is SVG path data in a 24×24 box, stroked 2 units wide with round
 * ends and scaled to [size].
 */
@Composable
fun StrokeIcon(color: Color, paths: List<String>, size: Dp = 24.dp) {
    val parsed = remember(paths) { paths.map { PathParser().parsePathString(it).toPath() } }
    Canvas(Modifier.size(size)) {
        scale(this.size.minDimension / 24f, pivot = Offset.Zero) {
            val stroke = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            parsed.forEach { drawPath(it, color, style = stroke) }
        }
    }
}

/** A card of grouped content on [Night.dusk]: [padding] inside, [spacing] between the children. */
@Composable
fun Panel(padding: Dp = 16.dp, spacing: Dp = Gap.item, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Radius.card),
        color = Night.dusk,
        border = BorderStroke(1.dp, Night.border),
    ) {
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(spacing), content = content)
    }
}

/** A full-width row of buttons; give each Modifier.weight(1f) to share the width. */
@Composable
fun ActionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The back arrow at the top of a pushed screen. */
@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }) {
        StrokeIcon(Night.text, listOf("M15 5l-7 7 7 7"))
    }
}

/** The heading of a group of panels or rows. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Night.starlight, style = MaterialTheme.typography.titleMedium)
}

/** The small capitals above a headline. */
@Composable
fun Eyebrow(text: String) {
    Text(text.uppercase(), color = Night.starlight, style = Type.micro)
}

/** The name of a reading status, as a reader would say it. */
fun readingLabel(status: ReadingStatus): String = when (status) {
    ReadingStatus.WANT -> "Want to read"
    ReadingStatus.READING -> "Reading"
    ReadingStatus.READ -> "Read"
    ReadingStatus.PAUSED -> "Paused"
    ReadingStatus.DNF -> "Did not finish"
}

/** Where a copy is, in words. */
fun copyStateLabel(state: CopyState): String = when (state) {
    CopyState.ON_SHELF -> "On the shelf"
    CopyState.LENT_OUT -> "Lent out"
    CopyState.BORROWED -> "Borrowed"
}

/** A reader's status with a book, as a small pill coloured by the status. */
@Composable
fun StatusBadge(status: ReadingStatus) {
    val color = when (status) {
        ReadingStatus.WANT -> Night.moonlight
        ReadingStatus.READING -> Night.candle
        ReadingStatus.READ -> Night.sage
        ReadingStatus.PAUSED -> Night.muted
        ReadingStatus.DNF -> Night.error
    }
    Surface(shape = RoundedCornerShape(Radius.chip), color = Night.plum) {
        Text(
            readingLabel(status),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * Marks a book whose details are still to be filled in. [compact] draws only a round "!" (for a
 * cover's corner); screen readers hear "Needs details" either way.
 */
@Composable
fun NeedsDetailsBadge(modifier: Modifier = Modifier, compact: Boolean = false) {
    Box(
        modifier
            .then(if (compact) Modifier.size(22.dp) else Modifier)
            .background(Night.candle, if (compact) CircleShape else RoundedCornerShape(Radius.chip))
            .semantics { contentDescription = "Needs details" },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (compact) "!" else "Needs details",
            modifier = if (compact) Modifier else Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = Night.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** The round check mark of a book while books are being selected: filled and ticked when [selected]. */
@Composable
fun SelectMark(selected: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(24.dp)
            .background(if (selected) Night.candle else Night.ink.copy(alpha = 0.6f), CircleShape)
            .border(1.5.dp, if (selected) Night.candle else Night.text, CircleShape)
            .semantics { contentDescription = if (selected) "Selected" else "Not selected" },
        contentAlignment = Alignment.Center,
    ) {
        if (selected) StrokeIcon(Night.ink, listOf("M6 12l4 4 8-8"), 16.dp)
    }
}

/** A hint in a dashed outline, where content will appear once there is some. */
@Composable
fun DashedNote(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                drawRoundRect(
                    color = Night.outline,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))),
                )
            }
            .padding(12.dp),
    ) {
        Text(text, color = Night.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** An icon-only button; [description] is what screen readers say for it. */
@Composable
fun IconAction(description: String, paths: List<String>, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.semantics { contentDescription = description }) {
        StrokeIcon(if (enabled) Night.muted else Night.border, paths, 20.dp)
    }
}

/** A small text link in candle, as on the bookcase's shelf headers. */
@Composable
fun SpineTextButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = Night.candle, style = Type.action) }
}

/** How much taller than its spines a [Slipcase] stands: room for the box set's title. */
val SLIP_HEAD = 18.dp

/** A box set's volumes standing in one case, its [title] across the top. */
@Composable
fun Slipcase(title: String, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomStart = 2.dp, bottomEnd = 2.dp)
    Column(
        modifier
            .background(Night.plum, shape)
            .border(1.dp, Night.candle.copy(alpha = 0.6f), shape)
            .padding(horizontal = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.height(SLIP_HEAD), contentAlignment = Alignment.Center) {
            Text(title, color = Night.starlight, style = Type.micro.copy(fontSize = 9.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom, content = content)
    }
}

/** The app's mark: three spines under an arch. */
@Composable
fun LogoMark() {
    StrokeIcon(Night.candle, listOf("M4 21V10a8 8 0 0 1 16 0v11", "M3 21h18", "M9 21v-7", "M12 21v-9", "M15 21v-6"), 28.dp)
}

/** The app's name as set on the home screen. */
@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    Text("Spinebound", modifier, color = Night.text, fontFamily = fraunces, fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
}

/**
 * Position, radius and alpha of one dot; private to this file.
 */
private class Dot(val x: Float, val y: Float, val r: Float, val alpha: Float)

/** The night sky behind the top of the home screen: a plum glow fading into the ground, with stars. */
@Composable
fun HomeSky() {
    // The same seed gives the same sky on every start; x and y are fractions of the canvas.
    val stars = remember {
        val random = Random(7)
        List(36) { Dot(random.nextFloat(), random.nextFloat() * 0.7f, 0.6f + random.nextFloat(), 0.25f + random.nextFloat() * 0.6f) }
    }
    Canvas(Modifier.fillMaxWidth().height(340.dp)) {
        drawRect(Brush.verticalGradient(listOf(Night.plum, Night.background)))
        stars.forEach { drawCircle(Night.starlight, it.r.dp.toPx(), Offset(it.x * size.width, it.y * size.height), alpha = it.alpha) }
    }
}

/** A tall arch behind a book's cover at the top of its page. */
@Composable
fun ArchBackdrop() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, top = 56.dp, end = 32.dp)
            .height(320.dp)
            .background(
                Brush.verticalGradient(listOf(Night.dusk, Night.background)),
                RoundedCornerShape(topStartPercent = 50, topEndPercent = 50),
            ),
    )
}

/** A section of a book's page: its [title], then the content. */
@Composable
fun BookSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Night.starlight, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/** One fact about a book, its [label] beside the value; a [selectable] value can be copied. */
@Composable
fun BookDetail(label: String, selectable: Boolean = false, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(96.dp), color = Night.muted, style = MaterialTheme.typography.bodyMedium)
        Box(Modifier.weight(1f)) { if (selectable) SelectionContainer { content() } else content() }
    }
}

/** A genre to browse, with how many books are filed under it. */
@Composable
fun GenreTile(genre: Genre, count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(Radius.card),
        color = Night.dusk,
        border = BorderStroke(1.dp, Night.border),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(genre.label, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(if (count == 1) "1 book" else "$count books", color = Night.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One option of a choice in a dialog: a radio button and its [label]; the whole row takes the tap. */
@Composable
fun ReaderChoice(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected, enabled, Role.RadioButton, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(label, color = if (enabled) Night.text else Night.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A tap on a book: while selecting it toggles the book, otherwise it opens it. */
internal fun openClick(sel: Selection, id: String, onOpen: (String) -> Unit) {
    if (sel.active) sel.onToggle(id) else onOpen(id)
}

/** A long press on a book: while selecting it toggles the book, otherwise selecting starts with it. */
internal fun selectClick(sel: Selection, id: String) {
    if (sel.active) sel.onToggle(id) else sel.onStart(id)
}
