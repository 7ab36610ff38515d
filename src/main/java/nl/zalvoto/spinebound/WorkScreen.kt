/*
 * Shows one work's details and the actions for getting it onto the shelf. The work comes from the
 * library's live view when workId resolves, and otherwise from the passed BookData; if neither
 * exists, nothing is drawn. Whether the work is wishlisted decides the panel. A wishlisted work
 * first shows who wants it, and "Mark as bought" sets a saved flag that swaps in an owner picker
 * with "Add to shelf". Any other work gets the picker with wishlist and library actions. The owner
 * picks sit in a saveable set, and the actions run in coroutines on the composition scope.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Work

/**
 * Detail screen for one work that is not on the shelf: wishlist state, owner
 * picking and the add actions.
 */
@Composable
fun WorkScreen(
    library: Library,
    workId: String?,
    data: BookData?,
    enrich: suspend (BookData) -> BookData,
    me: Member,
    onBack: () -> Unit,
    onOpenSeries: (String) -> Unit,
    onBought: (String) -> Unit,
    onAdded: (String) -> Unit = {},
) {
    // Keying remember on workId rebuilds the flow only when the id changes. A null id gives
    // flowOf(null), so view stays null and the screen falls back to data. The initial null also
    // means the first frames use that fallback before the library emits.
    val view by remember(workId) {
        (workId?.let { library.workView(it) } ?: flowOf(null))
    }.collectAsState(initial = null)
    // Starts as an empty list, so the owner chip row shows no chips until the members flow emits.
    val members by library.members.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Null means no explicit pick yet, which is different from an empty set, because an empty set
    // disables every add button. The keys reset the pick when the screen moves to another workId
    // or the lookup data's title changes.
    val pickedOwners = rememberSaveable(workId, data?.title) {
        mutableStateOf<Set<String>?>(null)
    }
    // Set to true by "Mark as bought", which moves a wishlisted work from the summary panel to the
    // owner picker. It shares the same reset keys as pickedOwners, so both forget their state
    // together.
    val recorded = rememberSaveable(workId, data?.title) { mutableStateOf(false) }

    // The library's stored work wins over the lookup data. When both are null, the elvis return
    // leaves the composable without emitting any UI.
    val work = view?.work ?: data?.let {
        Work(
            title = it.title,
            authors = it.authors,
            isbn10 = it.isbn?.isbn10,
            isbn13 = it.isbn?.isbn13,
            openLibraryId = it.openLibraryId,
            googleBooksId = it.googleBooksId,
            coverUrl = it.coverUrl,
            year = it.year,
            publisher = it.publisher,
            language = it.language,
        )
    } ?: return
    val wish = view?.wish

    val content = work
    val uriHandler = LocalUriHandler.current
    // Uses the default ", " separator. No authors gives an empty string, which hides the author
    // line further down.
    val authors = content.authors.joinToString()
    // The first non-null of three sources wins. For example, with no pick and a wish wanted by ids
    // a and b, owners is {a, b}. With no pick and no wish, it is just {me.id}. After any chip tap,
    // the explicit pick overrides both fallbacks.
    val owners = pickedOwners.value ?: (wish?.wantedBy?.map { it.id }?.toSet()
        ?: setOf(me.id))

    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        ArchBackdrop()
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // The negative offset pulls the back button into the column's horizontal padding, so
            // its icon lines up with the content edge.
            Box(Modifier.padding(top = 8.dp).offset(x = (-8).dp)) { BackButton(onBack) }
            Column(
                Modifier.fillMaxWidth().padding(top = 36.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Cover(
                    content.coverUrl,
                    content.title,
                    authors,
                    140.dp,
                    214.dp,
                    content.coverHash,
                    wish?.item?.format,
                )
                Spacer(Modifier.height(16.dp))
                // Only the first series placement is offered. If seriesLabel returns null for that
                // name and position, no series button appears.
                view?.series?.firstOrNull()?.let { place ->
                    seriesLabel(place.series.name, place.entry.position)?.let { label ->
                        TextButton(onClick = { onOpenSeries(place.series.id) }) {
                            Text(
                                label.uppercase(),
                                color = Night.starlight,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    letterSpacing = 1.sp,
                                ),
                            )
                        }
                    }
                }
                SelectionContainer {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            content.title,
                            style = MaterialTheme.typography.headlineLarge,
                            textAlign = TextAlign.Center,
                        )
                        if (authors.isNotEmpty()) {
                            Text(
                                authors,
                                color = Night.secondary,
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }

            // The first branch is a wishlisted work before "Mark as bought". Every other case,
            // including after "Mark as bought", gets the owner picker. The detail rows after the
            // branch appear under both panels.
            BookSection("Not on your shelf") {
                if (wish != null && !recorded.value) {
                    // A wishlisted work shows who wants it; owners are picked only
                    // after "Mark as bought", so the owner chip row is hidden here.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OwnerDots(wish.wantedBy, dotSize = 10.dp)
                        Text(
                            "On the wishlist · wanted by ${wish.wantedBy.joinToString(separator = ", ") { it.name }}",
                            color = Night.secondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    PillButton(
                        text = "Mark as bought",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { recorded.value = true },
                    )
                    // The open-in-browser icon appears only when the wish item carries a source
                    // URL, and tapping it hands that URL to the platform URI handler.
                    wish.item.sourceUrl?.let { orderUrl ->
                        TextButton(onClick = { uriHandler.openUri(orderUrl) }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                                contentDescription = null,
                                tint = Night.muted,
                            )
                        }
                    }
                    // Removal asks for confirmation first.
                    var confirmingRemove by rememberSaveable { mutableStateOf(false) }
                    // The flag is saveable, so an open dialog survives a configuration change.
                    // Dismissing the dialog clears the flag, while confirming launches removeWish
                    // on the screen's scope.
                    if (confirmingRemove) {
                        ConfirmRemoveDialog(
                            title = "Remove '${content.title}' from the wishlist?",
                            text = "Who wanted it is forgotten too.",
                            onConfirm = { scope.launch { removeWish(library, wish) } },
                            onDismiss = { confirmingRemove = false },
                        )
                    }
                    TextButton(onClick = { confirmingRemove = true }) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = null,
                            tint = Night.muted,
                        )
                    }
                } else {
                    // Who it belongs to, with the inline actions on the same panel.
                    // For a wishlisted work this chip row picks the owners.
                    Text(
                        if (wish != null) "Belongs to" else "Wanted or owned by",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    ChipFlowRow {
                        members.forEach { m ->
                            val chipSelected = m.id in owners
                            SpineChip(
                                label = m.name,
                                selected = chipSelected,
                                onClick = {
                                    pickedOwners.value = if (chipSelected) {
                                        // Writing the derived set back turns the fallback into an
                                        // explicit pick. For example, owners {me, x} with x tapped
                                        // stores {me}. Tapping y instead stores {me, x, y}.
                                        owners - m.id
                                    } else {
                                        owners + m.id
                                    }
                                },
                                leading = { OwnerDots(listOf(m), dotSize = 10.dp) },
                            )
                        }
                    }
                    if (wish != null) {
                        // Plain remember, so the flag is not kept across recreation. It disables
                        // "Add to shelf" while markBought runs, which blocks a second tap from
                        // starting another purchase.
                        var buying by remember { mutableStateOf(false) }
                        ActionRow {
                            PillButton(
                                text = "Add to shelf",
                                modifier = Modifier.weight(1f),
                                enabled = owners.isNotEmpty() && !buying,
                            ) {
                                buying = true
                                scope.launch {
                                    try {
                                        // Receives the current owners snapshot and the onBought
                                        // callback to report the result.
                                        markBought(library, wish, owners, onBought)
                                    } finally {
                                        // The finally block re-enables the button even if
                                        // markBought throws.
                                        buying = false
                                    }
                                }
                            }
                            PillOutlinedButton(
                                text = "Cancel",
                                modifier = Modifier.weight(1f),
                            ) {
                                // Going back to the summary also drops the pick, so reopening the
                                // picker starts again from the wishers.
                                recorded.value = false
                                pickedOwners.value = null
                            }
                        }
                    } else {
                        ActionRow {
                            PillButton(
                                text = "Add to wishlist",
                                modifier = Modifier.weight(1f),
                                enabled = owners.isNotEmpty(),
                            ) {
                                // Runs on the composition scope, so leaving the screen cancels an
                                // unfinished call. Both onBought and onAdded are passed through
                                // for wishAndSave to report its outcome.
                                scope.launch {
                                    wishAndSave(
                                        data,
                                        library,
                                        content,
                                        owners,
                                        enrich,
                                        onBought,
                                        onAdded,
                                    )
                                }
                            }
                            PillOutlinedButton(
                                text = "Add to library",
                                modifier = Modifier.weight(1f),
                                enabled = owners.isNotEmpty(),
                            ) {
                                scope.launch {
                                    // Gets the raw lookup data, which may be null, alongside the
                                    // built work and the enrich function.
                                    addToShelf(data, library, content, owners, enrich, onBought)
                                }
                            }
                        }
                    }
                }
                // The ISBN row appears only when an ISBN-13 exists. An ISBN-10, when present, is
                // appended after a " · " separator.
                content.isbn13?.let { isbn13 ->
                    BookDetail("ISBN", true) {
                        Text(
                            listOfNotNull(isbn13, content.isbn10).joinToString(" · "),
                        )
                    }
                }
                // Each optional detail row is skipped when its field is null.
                content.year?.let { year ->
                    BookDetail("Year", true) { Text(year.toString()) }
                }
                content.publisher?.let { publisher ->
                    BookDetail("Publisher", true) { Text(publisher) }
                }
                content.language?.let { language ->
                    BookDetail("Language", true) { Text(language) }
                }
            }
            // Bottom spacing so the last detail row is not flush with the scroll end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
