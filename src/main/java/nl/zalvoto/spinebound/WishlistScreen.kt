/*
 * Lists the library's wishlist, optionally narrowed to one member, and lets each entry be removed
 * or turned into an owned book. WishlistScreen collects the wishes and members flows and keeps the
 * screen-level state: the member filter, the one expanded row, and an in-flight guard for
 * purchases. WishRow draws one wish and keeps its own owner selection and remove confirmation,
 * keyed by the item id. When a purchase is confirmed, the row hands its owner set up to
 * WishlistScreen, which calls library.markBought and passes the returned id to onOpenBook.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Wish

/** Books you want to own, filterable by who wants them; bought items become library books. */
@Composable
fun WishlistScreen(library: Library, onOpenBook: (String) -> Unit, onOpenWork: (String) -> Unit) {
    // Both flows start as empty lists, so until the first emission the screen shows the "Nothing
    // wished for yet" text.
    val wishes by library.wishes.collectAsState(emptyList())
    val members by library.members.collectAsState(emptyList())
    // Holds a member id, or null for everyone; rememberSaveable keeps it across configuration
    // changes.
    var memberFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // Item id of the single row showing the owner picker, so at most one row is expanded at a
    // time.
    var boughtFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the guard resets to false if the screen is recreated.
    var buying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A wish wanted by members a and b appears under filter a, under filter b, and under All.
    val visible = wishes.filter { memberFilter == null || it.wantedBy.any { m -> m.id == memberFilter } }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Wishlist", style = MaterialTheme.typography.headlineLarge, color = Night.text)
            Text(
                "Books you want to have",
                style = MaterialTheme.typography.bodyMedium,
                color = Night.muted,
            )
        }
        // With one member or none, the chips are hidden. The All label counts every wish, not just
        // the visible ones.
        if (members.size > 1) {
            ChipFlowRow {
                SpineChip("All ${wishes.size}", memberFilter == null, { memberFilter = null })
                members.forEach { m ->
                    SpineChip(m.name, memberFilter == m.id, { memberFilter = m.id })
                }
            }
        }
        if (visible.isEmpty()) {
            Text(
                if (wishes.isEmpty()) "Nothing wished for yet. Scan a book you don't own and choose Add to wishlist."
                else "Nothing on this reader's wishlist.",
                color = Night.muted,
            )
        }
        visible.forEach { w ->
            WishRow(
                wish = w,
                expanded = boughtFor == w.item.id,
                members = members,
                onOpen = { onOpenWork(w.work.id) },
                onToggle = { boughtFor = if (boughtFor == w.item.id) null else w.item.id },
                onMarkBought = { owners ->
                    // A second tap while the first is still being recorded is ignored.
                    if (!buying) {
                        buying = true
                        // The book is opened only if markBought returns normally. The finally
                        // block clears the guard even when it throws, so a failed attempt does not
                        // lock the button.
                        scope.launch {
                            try {
                                onOpenBook(library.markBought(w.item.id, owners))
                            } finally {
                                buying = false
                            }
                        }
                    }
                },
                onRemove = { scope.launch { library.removeWish(w.item.id) } },
            )
        }
    }
}

@Composable
private fun WishRow(
    wish: Wish,
    expanded: Boolean,
    members: List<Member>,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onMarkBought: (Set<String>) -> Unit,
    onRemove: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // Keyed by item id, so when filtering puts a different wish in this position the selection
    // restarts. It starts from everyone who wanted the wish, e.g. {a, b} for a wish wanted by a
    // and b.
    var owners by rememberSaveable(wish.item.id) { mutableStateOf(wish.wantedBy.map { it.id }.toSet()) }
    val authorsLine = wish.work.authors.joinToString()
    // Also keyed by item id, so a pending confirmation does not carry over to a different wish.
    var confirmRemove by rememberSaveable(wish.item.id) { mutableStateOf(false) }
    if (confirmRemove) {
        ConfirmRemoveDialog(
            title = "Remove '${wish.work.title}' from the wishlist?",
            text = "Who wanted it is forgotten too.",
            onConfirm = onRemove,
            onDismiss = { confirmRemove = false },
        )
    }
    Panel(padding = 12.dp) {
        // Tapping the cover or the text opens the work, not the specific item.
        Row(
            Modifier.clickable(role = Role.Button, onClick = onOpen),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(
                coverUrl = wish.work.coverUrl,
                title = wish.work.title,
                author = authorsLine,
                width = 56.dp,
                height = 84.dp,
                coverFileName = wish.work.coverHash,
                format = wish.item.format,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wish.work.title, style = MaterialTheme.typography.titleMedium)
                if (authorsLine.isNotBlank()) {
                    Text(authorsLine, style = MaterialTheme.typography.bodySmall, color = Night.muted)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnerDots(wish.wantedBy, dotSize = 10.dp)
                    Text(
                        "Wanted by " + wish.wantedBy.joinToString { it.name },
                        style = MaterialTheme.typography.bodySmall,
                        color = Night.secondary,
                    )
                }
            }
        }
        // Collapsed rows show purchase, source and remove actions. Expanded rows replace them with
        // the owner picker.
        if (!expanded) {
            ActionRow {
                PillButton(
                    text = "Mark as bought",
                    modifier = Modifier.weight(1f),
                    onClick = onToggle,
                )
                // The source button appears only when the item has a source URL, which is handed
                // to the platform URI handler.
                wish.item.sourceUrl?.let { url ->
                    TextButton(onClick = { uriHandler.openUri(url) }) { Text("Source ↗") }
                }
                // Removal goes through the confirmation dialog rather than calling onRemove
                // directly.
                TextButton(onClick = { confirmRemove = true }) { Text("Remove") }
            }
        } else {
            // Choose who owns the bought copy.
            Text("Belongs to", style = MaterialTheme.typography.labelMedium, color = Night.muted)
            ChipFlowRow {
                members.forEach { m ->
                    val on = m.id in owners
                    // Toggles membership in the set. From {a, b}, tapping a gives {b}, and tapping
                    // a again gives {a, b}.
                    SpineChip(m.name, on, { owners = if (on) owners - m.id else owners + m.id }) {
                        OwnerDots(listOf(m), dotSize = 10.dp)
                    }
                }
            }
            ActionRow {
                // Disabled while no owner is selected, so markBought always receives at least one
                // owner id.
                PillButton(
                    text = "Add to shelf",
                    modifier = Modifier.weight(1f),
                    onClick = { onMarkBought(owners) },
                    enabled = owners.isNotEmpty(),
                )
                // Cancel collapses the row through the same toggle, and the owner selection stays
                // remembered for this item.
                PillOutlinedButton(
                    text = "Cancel",
                    modifier = Modifier.weight(1f),
                    onClick = onToggle,
                )
            }
        }
    }
}
