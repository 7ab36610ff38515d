/*
 * Draws a bottom navigation bar with four tabs and a raised circular scan button in the middle.
 * TabBar stacks a divider over a 64dp row of five equal slots. Each tab compares its own route
 * with the active one to choose its colour, font weight and selected state, and reports its route
 * through onTab. The centre slot holds a button that overflows upward and calls onScan. Each icon
 * is a list of path strings that is handed to StrokeIcon.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Line-art icon paths.
private val ShelfIcon = listOf(
    "M4 4v16M9 4v16M14 5l5 15M3 20h18", // two upright lines, one leaning, on a baseline
)
private val BooksIcon = listOf(
    "M5 4h4v16H5zM10 4h4v16h-4zM15 6l3.5-1 3 14.5-3.5 1z", // upright + leaning stack
)
/**
 * An icon may combine several separate path strings; this one layers a plus onto the sparkle.
 */
private val WishlistIcon = listOf(
    "M12 3 Q12 10 19 10 Q12 10 12 17 Q12 10 5 10 Q12 10 12 3 Z", // four-pointed sparkle
    "M18 16v5M15.5 18.5h5", // small plus
)
private val StatsIcon = listOf(
    "M19 14.5A8 8 0 1 1 9.5 5a6.5 6.5 0 0 0 9.5 9.5z", // crescent moon
)

@Composable
fun TabBar(
    active: Route,
    onTab: (Route) -> Unit,
    onScan: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Night.tabBar),
    ) {
        HorizontalDivider(color = Night.border)
        // All five slots, the scan slot included, have weight 1f, so each gets a fifth of the
        // width: on a 400dp-wide bar every slot is 80dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabItem(
                label = "Shelf",
                icon = ShelfIcon,
                route = Route.Shelf,
                active = active,
                onTab = onTab,
                modifier = Modifier.weight(1f),
            )
            TabItem(
                label = "Books",
                icon = BooksIcon,
                route = Route.Books,
                active = active,
                onTab = onTab,
                modifier = Modifier.weight(1f),
            )
            // Center scan slot — the button floats above this slot.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                ScanButton(onScan)
            }
            TabItem(
                label = "Wishlist",
                icon = WishlistIcon,
                route = Route.Wishlist,
                active = active,
                onTab = onTab,
                modifier = Modifier.weight(1f),
            )
            TabItem(
                label = "Stats",
                icon = StatsIcon,
                route = Route.Stats,
                active = active,
                onTab = onTab,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun TabItem(
    label: String,
    icon: List<String>,
    route: Route,
    active: Route,
    onTab: (Route) -> Unit,
    modifier: Modifier,
) {
    // Only a tab whose route equals active is highlighted; if active matches none of the four
    // routes, every tab shows the muted style.
    val selected = route == active
    // The selected flag and Role.Tab let accessibility services announce which tab is current. A
    // tap always sends this tab's route, even when the tab is already active.
    Column(
        modifier = modifier
            .height(64.dp)
            .semantics { this.selected = selected }
            .clickable(role = Role.Tab) { onTab(route) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val color = if (selected) Night.candle else Night.muted
        StrokeIcon(color = color, paths = icon)
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = color,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun ScanButton(onScan: () -> Unit) {
    // Modifier order matters here. The unbounded wrap lets the 68dp circle exceed the 64dp row.
    // The -20dp offset puts its top 22dp above the row (34 + 20 - 32). The first fill paints a
    // 68dp disc in the background colour, and the 5dp padding leaves a 58dp candle disc inside it.
    // Because semantics and clickable come after the padding, they cover only the inner disc.
    Box(
        modifier = Modifier
            .wrapContentSize(unbounded = true)
            .offset(y = (-20).dp)
            .size(68.dp)
            .clip(CircleShape)
            .background(Night.background) // cut-out ring
            .padding(5.dp)
            .clip(CircleShape)
            .background(Night.candle)
            .semantics { contentDescription = "Scan a book" }
            .clickable(role = Role.Button, onClick = onScan),
        contentAlignment = Alignment.Center,
    ) {
        // Barcode glyph: bars of varying widths.
        BarcodeIcon()
    }
}

@Composable
private fun BarcodeIcon() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each number is a bar width in dp. The bars sum to 16dp, and the seven 2dp gaps add 14dp,
        // so the glyph is 30dp wide and 24dp tall and fits inside the 58dp inner disc.
        listOf(3, 1, 2, 1, 3, 2, 1, 3).forEach { width ->
            Box(
                modifier = Modifier
                    .size(width.dp, 24.dp)
                    .background(Night.ink),
            )
        }
    }
}
