/*
 * Draws the list rows of the library screens: reader avatars and their overlapping stacks, one
 * book's row, a box set's frame, and one series' row. BookRow sends taps and long presses through
 * openClick and selectClick, so one Selection decides whether a tap opens a copy or toggles it.
 * While selecting, each row also shows a SelectMark. BoxFrame wraps whatever rows it is given, and
 * a BookRow drawn with boxed indents itself inside such a frame. SeriesRow takes an optional slot
 * for sub-series, drawn between its row and its divider.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesSummary
import nl.zalvoto.spinebound.shared.effectiveCover

/** How far each avatar of an [AvatarStack] slides over the one before it. */
val avatarOverlap = 10.dp

/** A reader as a disc in their colour with their initial; an unknown reader (null) is a grey "?". */
@Composable
fun Avatar(member: Member?, size: Dp = 36.dp) {
    // The disc is filled with the member's colour through parseColor, or with the outline colour
    // for an unknown reader. The 2 dp border in the background colour keeps discs apart where they
    // overlap in an AvatarStack.
    Box(
        Modifier
            .size(size)
            .background(member?.let { parseColor(it.color) } ?: Night.outline, CircleShape)
            .border(2.dp, Night.background, CircleShape)
            .semantics { contentDescription = member?.name ?: "Unknown reader" },
        contentAlignment = Alignment.Center,
    ) {
        // The initial is the first character of the trimmed name, upper-cased. A null member or a
        // blank name shows "?". The font is 0.42 of the disc, so a 36 dp disc gets about 15.1 sp.
        Text(
            member?.name?.trim()?.firstOrNull()?.uppercase() ?: "?",
            color = Night.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = (size.value * 0.42f).sp,
        )
    }
}

/**
 * Readers' avatars overlapping left to right by [avatarOverlap], then a "+n" disc when
 * [hiddenCount] readers are left out.
 */
@Composable
fun AvatarStack(members: List<Member>, hiddenCount: Int = 0) {
    val size = 36.dp
    // Every avatar is 36 dp wide, so each one starts 26 dp (36 minus the 10 dp overlap) after the
    // one before.
    val step = size - avatarOverlap
    Box {
        // The children of a Box are stacked, each later one drawn over the one before. With a
        // start padding of step times the index, three avatars start at 0, 26 and 52 dp.
        members.forEachIndexed { i, member -> Box(Modifier.padding(start = step * i)) { Avatar(member, size) } }
        // The "+n" disc takes the next slot after the last avatar, at 78 dp for three members. It
        // is left out when hiddenCount is zero or below.
        if (hiddenCount > 0) {
            Box(
                Modifier
                    .padding(start = step * members.size)
                    .size(size)
                    .background(Night.selected, CircleShape)
                    .border(2.dp, Night.background, CircleShape)
                    .semantics { contentDescription = "$hiddenCount more" },
                contentAlignment = Alignment.Center,
            ) {
                Text("+$hiddenCount", color = Night.text, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * One book in a list: cover, title, authors, owners and [readerId]'s status. A tap opens the copy
 * (or toggles it while selecting), a long press starts selecting. A [boxed] row is indented under
 * its [BoxFrame]; [divider] draws the line below it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookRow(
    book: BrowseItem,
    readerId: String?,
    selection: Selection,
    onOpen: (String) -> Unit,
    boxed: Boolean = false,
    divider: Boolean = true,
) {
    val item = book.item
    // Taps and selection work on the copy's id, not the work's, so two copies of one work are
    // opened and selected separately.
    val id = item.copy.id
    // combinedClickable comes before the start padding, so the 12 dp indent of a boxed row also
    // takes taps.
    Column(
        Modifier
            .combinedClickable(
                role = Role.Button,
                onLongClick = { selectClick(selection, id) },
                onClick = { openClick(selection, id, onOpen) },
            )
            .padding(start = if (boxed) 12.dp else 0.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark appears only while selecting, and it is filled when this copy's id is in
            // the selection.
            if (selection.active) SelectMark(id in selection.ids)
            val cover = item.effectiveCover()
            // The cover is given the title and the same comma-joined author string that is shown
            // under the title.
            Cover(cover.url, item.work.title, item.work.authors.joinToString(), 36.dp, 54.dp, cover.hash, item.copy.format)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.work.title, style = Type.itemTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // With no authors, the author line is left out rather than drawn empty.
                if (item.work.authors.isNotEmpty()) {
                    Text(
                        item.work.authors.joinToString(),
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OwnerDots(item.owners)
                    // A status badge appears only when there is a reader and book.reading has an
                    // entry under their id. Otherwise nothing is drawn in its place.
                    readerId?.let { book.reading[it] }?.let { StatusBadge(it.status) }
                    if (item.work.needsDetails) NeedsDetailsBadge(compact = true)
                }
            }
        }
        if (divider) HorizontalDivider(color = Night.plum)
    }
}

/** A box set in a list: a frame titled with the box and its book count, around its books' rows. */
@Composable
fun BoxFrame(box: BoxSet, count: Int, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(Radius.card)
    // The outer 6 dp padding sits outside the border and spaces frames apart. The inner 12 dp sits
    // inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .border(1.dp, Night.border, shape)
            .padding(12.dp),
    ) {
        // The count is pluralised by hand: 1 gives "1 book", while 0 and 3 give "0 books" and "3
        // books".
        Eyebrow("Box set · ${if (count == 1) "1 book" else "$count books"}")
        // The title opens the box's own screen.
        val boxes = LocalBoxSets.current
        // Only the title takes a click, not the whole frame, so taps on the book rows inside still
        // reach those rows.
        Text(
            box.title, Modifier.clickable(role = Role.Button) { boxes.open(box.id) },
            style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        content()
    }
}

/**
 * One series in a list: its name, main authors and how much of it the library holds, then how
 * many volumes each reader has read (the reader [myUserId] first). [subs] draws its sub-series
 * under it.
 */
@Composable
fun SeriesRow(
    summary: SeriesSummary,
    members: List<Member>,
    myUserId: String?,
    onClick: (String) -> Unit,
    subs: (@Composable () -> Unit)? = null,
) {
    val progress = summary.progress
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { onClick(summary.series.id) }
                .heightIn(min = 56.dp)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(summary.series.name, style = Type.itemTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped and the rest are joined with " · ". Authors "A, B" with
                // 3 of 7 owned read "A, B · 3 of 7". No authors and no known total read "3 owned".
                Text(
                    listOfNotNull(
                        summary.primaryAuthors().joinToString().takeIf { it.isNotEmpty() },
                        progress.total?.let { "${progress.owned} of $it" } ?: "${progress.owned} owned",
                    ).joinToString(" · "),
                    color = Night.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Sorting by descending "is me" puts true before false, so the reader myUserId
                    // comes first. The sort is stable, so the other readers keep their order in
                    // members.
                    members.sortedByDescending { it.id == myUserId }.forEach { member ->
                        val read = summary.readBy(member.id)
                        // Readers who have read none of the series get no dot, so this row can be
                        // empty.
                        if (read > 0) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The small dot uses the reader's colour, as in their Avatar.
                                Box(Modifier.size(8.dp).background(parseColor(member.color), CircleShape))
                                Text("$read read", color = Night.muted, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            // The chevron only hints that the row opens; the whole Row above carries the click.
            StrokeIcon(Night.muted, listOf("M9 5l7 7-7 7"), 16.dp)
        }
        // Sub-series are drawn between the row and its divider, so a single line closes the series
        // together with all its sub-series.
        subs?.invoke()
        HorizontalDivider(color = Night.plum)
    }
}
