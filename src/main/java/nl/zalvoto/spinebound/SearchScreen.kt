/*
 * Builds the search screen: the query lives in `typed`, and every change re-runs `library.search`
 * to refresh the matching work IDs. Series, author, book and wishlist sections are then derived
 * from the shelf flows. Online search runs only when asked for, through the field's search action,
 * the online chip or a seeded `initialQuery`. Its outcome is held in `online`, tagged with the
 * query it was run for. Opening an online hit first checks the current shelf by title, so owned
 * books open locally.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SearchResult
import nl.zalvoto.spinebound.shared.effectiveCover
import nl.zalvoto.spinebound.shared.matchesTerms
import nl.zalvoto.spinebound.shared.primarySeries
import nl.zalvoto.spinebound.shared.searchTerms
import nl.zalvoto.spinebound.shared.SeriesSummary
import nl.zalvoto.spinebound.shared.seriesSummaries

// The stroke search glyph, shared by the search field and the icon button.
private val searchIcon = listOf("M4 11a7 7 0 1 0 14 0a7 7 0 1 0 -14 0", "M20 20l-3.5-3.5")

/** Round search icon button. */
@Composable
fun SearchIconButton(onClick: () -> Unit) {
    // `clip` comes before `clickable` so the touch ripple stays inside the 44dp circle. The
    // content description gives the icon-only button a spoken label.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Search" },
        contentAlignment = Alignment.Center,
    ) { StrokeIcon(Night.muted, searchIcon) }
}

/**
 * Search across the shelf, sectioned by series, authors and books, with an
 * explicit online search below the local results.
 */
@Composable
fun SearchScreen(
    library: Library,
    onBack: () -> Unit,
    onOpenBook: (String) -> Unit,
    onOpenSeries: (String) -> Unit,
    onOpenAuthor: (String) -> Unit,
    onOpenWork: (String) -> Unit,
    /** Opens adding a book by hand. */
    onAddOnline: () -> Unit,
    /** Runs one online search for the query. */
    searchOnline: suspend (String) -> SearchResult,
    /** Opens an online result that isn't on the shelf yet. */
    onOpenOnline: (BookData) -> Unit,
    /**
     * Non-blank seeds the query and runs the online search once on entry;
     * otherwise the field takes focus.
     */
    initialQuery: String = "",
) {
    // `rememberSaveable` keeps the typed text across recreation, so `initialQuery` seeds it only
    // the first time the screen is composed.
    var typed by rememberSaveable { mutableStateOf(initialQuery) }
    // Coroutines launched here belong to this composition and are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // The online attempt, tagged with its query (a stale result for an older
    // query doesn't read as this query's outcome); its result is null while it runs.
    var online by remember { mutableStateOf<OnlineState?>(null) }

    // A blank or whitespace-only query does nothing. Otherwise the state is first set with a null
    // result, which renders as "Searching online…", and the launched coroutine then replaces it
    // with the result. Two searches started back to back both run, and whichever finishes last
    // stays in `online`.
    val trySearchOnline: () -> Unit = {
        val q = typed.trim()
        if (q.isNotEmpty()) {
            online = OnlineState(q, null)
            scope.launch { online = OnlineState(q, searchOnline(q)) }
        }
    }
    // `first()` takes one snapshot of the shelf rather than collecting. Matching is by work title,
    // ignoring case, against the online hit's title. Exactly one owned copy opens that copy.
    // Several, such as two copies of one work, open the first match's work. None falls through to
    // the online detail.
    val openOnline: (BookData) -> Unit = { data ->
        scope.launch {
            // An online hit already on the shelf opens the local copy or work instead.
            val owned = library.browse.first().filter { it.item.work.title.equals(data.title, ignoreCase = true) }
            when {
                owned.size == 1 -> onOpenBook(owned.single().item.copy.id)
                owned.isNotEmpty() -> onOpenWork(owned.first().item.work.id)
                else -> onOpenOnline(data)
            }
        }
    }
    // Plain `remember`, not saveable: it starts empty, so a seeded query shows no shelf matches
    // until the first `library.search` returns.
    val matchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Each flow shows its initial value (empty list or null member) until it first emits, so
    // sections may appear a frame late.
    val browse by library.browse.collectAsState(initial = emptyList())
    val allSeries by library.series.collectAsState(initial = emptyList())
    val wishes by library.wishes.collectAsState(initial = emptyList())
    val me by library.localMember.collectAsState(initial = null)
    // An empty term list is what hides every local section and shows the hint text instead.
    val terms = searchTerms(typed)

    // Re-run the match IDs whenever the query changes.
    LaunchedEffect(typed) { matchIds.value = library.search(typed) }

    // Ignoring `matchIds` when there are no terms hides IDs left over from the previous query
    // until the effect has re-run.
    val shownIds = if (terms.isEmpty()) emptySet() else matchIds.value
    val books =
        remember(browse, shownIds) {
            // Filtering by work ID keeps every copy of a matched work, and the books are sorted by
            // lowercased title so case doesn't affect order.
            browse.filter { shownIds.contains(it.item.work.id) }.sortedBy {
                it.item.work.title.lowercase()
            }
        }
    val series =
        remember(browse, allSeries, typed) {
            // Series are matched on their own names against the terms, independently of
            // `library.search`. Series with no books on the shelf are dropped.
            if (terms.isEmpty()) {
                emptyList()
            } else {
                seriesSummaries(allSeries, browse).filter {
                    it.books.isNotEmpty() && matchesTerms(it.series.name, terms)
                }
            }
        }
    // Authors come only from already-matched books, and an author is listed only when the name
    // itself matches the terms. The count is distinct works, so an author with two copies of one
    // work plus another work shows 2. Sorting is by the raw name string, which is case-sensitive.
    val authors =
        remember(books, typed) {
            books
                .flatMap { i -> i.item.work.authors.map { it to i.item.work.id } }
                .filter { (a, _) -> matchesTerms(a, terms) }
                .groupBy { it.first }
                .map { (name, pairs) -> AuthorHit(name, pairs.map { it.second }.distinct().size) }
                .sortedBy { it.name }
        }
    // Wishes use the same matched work IDs as the shelf books.
    val matchedWishes = remember(wishes, shownIds) { wishes.filter { shownIds.contains(it.work.id) } }

    val focus = remember { FocusRequester() }
    // Runs once per entry: a seeded query searches online, otherwise the field takes focus.
    LaunchedEffect(Unit) {
        // This runs once each time the screen enters composition. The condition reads
        // `initialQuery`, while `trySearchOnline` searches whatever `typed` currently holds.
        if (initialQuery.isNotBlank()) trySearchOnline() else focus.requestFocus()
    }

    // The header row holds the back button and the search field; below it comes either the hint or
    // the result list.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BackButton(onBack)
            // The corner radius of 23dp is half the 46dp minimum height, so the field reads as a
            // pill at its minimum height. Clip and border share the same shape.
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .border(BorderStroke(1.5.dp, Night.candle), RoundedCornerShape(23.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StrokeIcon(Night.muted, searchIcon, 18.dp)
                // Each edit updates `typed`, which restarts the `LaunchedEffect(typed)` search and
                // recomputes every derived list keyed on it.
                BasicTextField(
                    value = typed,
                    onValueChange = {
                        typed = it
                    },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Night.text),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    // Enter submits online instead of inserting a newline.
                    keyboardActions = KeyboardActions(onSearch = { trySearchOnline() }),
                    cursorBrush = SolidColor(Night.candle),
                    decorationBox = { inner ->
                        if (typed.isEmpty()) {
                            // The placeholder is drawn only while the field is empty, before
                            // `inner()`, so the cursor sits on top of it.
                            Text(
                                "Title, author, series or ISBN",
                                style = MaterialTheme.typography.bodyLarge,
                                color = Night.muted,
                            )
                        }
                        inner()
                    },
                )
                // Clearing sets `typed` to empty, which empties the terms and swaps the result
                // list for the hint. Any `online` state is kept but no longer matches the query.
                if (typed.isNotEmpty()) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button) { typed = "" }
                            .semantics { contentDescription = "Clear" },
                        contentAlignment = Alignment.Center,
                    ) {
                        StrokeIcon(
                            Night.muted,
                            listOf(
                                "M6 6l12 12",
                                "M18 6L6 18",
                            ),
                            16.dp,
                        )
                    }
                }
            }
        }

        if (terms.isEmpty()) {
            Text(
                "Searches title, author, series and ISBN on this phone · works offline · " +
                    "results as you type",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted,
                modifier = Modifier.padding(20.dp),
            )
        } else {
            // Sections appear in a fixed order: series, authors, shelf books, not-on-shelf chips,
            // online, and finally the no-match note.
            LazyColumn(
                contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
            ) {
                if (series.isNotEmpty()) {
                    item { Group("Series") }
                    // Keys carry a per-section prefix so that, for example, a series ID and a copy
                    // ID that are equal strings never collide in the list.
                    items(series, key = { "s" + it.series.id }) { s ->
                        ResultRow(s.series.name, s.onShelf()) { onOpenSeries(s.series.id) }
                    }
                }
                if (authors.isNotEmpty()) {
                    item { Group("Authors") }
                    // Author names are unique after the `groupBy`, so the name alone is a valid
                    // key.
                    items(authors, key = { "a" + it.name }) { a ->
                        ResultRow(a.name, "${a.books} on your shelf") {
                            onOpenAuthor(a.name)
                        }
                    }
                }
                if (books.isNotEmpty()) {
                    item { Group("Books on your shelf") }
                    // Keyed by copy ID, since several copies can share one work.
                    items(books, key = { "b" + it.item.copy.id }) { b ->
                        BookResult(b, me?.id, onOpenBook)
                    }
                }
                // This group always shows, even with no matching wishes, because the ISBN chip is
                // always present.
                item { Group("Not on your shelf") }
                // Matching wishes open their work; the ISBN chip leads to adding a book.
                item {
                    // Each matching wish becomes a chip opening its work, and the ISBN chip always
                    // comes last.
                    ChipFlowRow {
                        for (w in matchedWishes) {
                            SpineChip("${w.work.title} · on your wishlist", false, { onOpenWork(w.work.id) })
                        }
                        SpineChip("Add a book by ISBN", false, onAddOnline)
                    }
                }
                item { Group("Online") }
                // Online search runs only on request, and its outcome shows only
                // while it belongs to the current query.
                val pending = online?.takeIf { it.query == typed.trim() }
                val found = pending?.result
                // There are three states. With no attempt for the current trimmed query, the chip
                // offers one. With an attempt whose result is still null, a waiting line shows.
                // With a result, the hits are listed. Typing "dune " after searching "dune" keeps
                // the result, while "dunes" brings the chip back.
                if (pending == null) {
                    item {
                        SpineChip("Search online for “${typed.trim()}”", false, trySearchOnline)
                    }
                } else if (found == null) {
                    item {
                        Text("Searching online…", color = Night.muted)
                    }
                } else {
                    // LazyColumn keys must be unique within the list; these join the source, both
                    // IDs and the title behind an "o" prefix.
                    items(
                        found.books,
                        key = { "o" + it.source + it.openLibraryId + it.googleBooksId + it.title },
                    ) { b -> OnlineResult(b) { openOnline(b) } }
                    // An empty result with any unavailable source reads as a connection problem
                    // rather than a genuine lack of matches.
                    if (found.books.isEmpty()) {
                        item {
                            Text(
                                if (found.unavailable.isNotEmpty()) {
                                    "Can't reach the online sources right now. Check your connection and search again."
                                } else {
                                    "No online match for “${pending.query}”."
                                },
                                color = Night.muted,
                            )
                        }
                    }
                    // Manual adding is offered after every completed online search, whether or not
                    // it found anything.
                    item {
                        TextButton(onClick = onAddOnline) {
                            Text("Add manually")
                        }
                    }
                }

                // Only the shelf sections count here; matched wishes and online hits don't
                // suppress this note.
                if (books.isEmpty() && series.isEmpty() && authors.isEmpty()) {
                    item {
                        Text(
                            "Nothing on your shelf matches “${typed.trim()}”.",
                            color = Night.muted,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Section header, uppercased with wider letter spacing.
 */
@Composable
internal fun Group(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = Night.starlight,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The whole column, divider included, is one click target, and the title is cut to a single line.
 */
@Composable
internal fun ResultRow(headline: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(detail, color = Night.muted, style = MaterialTheme.typography.bodySmall)
            }
            StrokeIcon(Night.muted, listOf("M9 5l7 7-7 7"), 16.dp)
        }
        HorizontalDivider(color = Night.plum)
    }
}

/**
 * Authors are joined with the default ", " separator. The subtitle leaves out empty parts, so a
 * hit with no authors and year 1965 reads just "1965".
 */
@Composable
internal fun OnlineResult(data: BookData, onClick: () -> Unit) {
    val authors = data.authors.joinToString()
    Column(Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(data.coverUrl, data.title, authors, 34.dp, 50.dp, null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    data.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = Type.itemTitle,
                )
                Text(
                    listOfNotNull(authors.takeIf { it.isNotEmpty() }, data.year?.toString()).joinToString(" · "),
                    color = Night.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            StrokeIcon(Night.muted, listOf("M9 5l7 7-7 7"), 16.dp)
        }
        HorizontalDivider(color = Night.plum)
    }
}

/**
 * Shows a shelf copy with its cover, its title, a subtitle of authors, series and format, and a
 * status badge for the local reader.
 */
@Composable
internal fun BookResult(item: BrowseItem, readerId: String?, onOpen: (String) -> Unit) {
    val work = item.item.work
    val authors = work.authors.joinToString()
    val place = item.item.primarySeries
    // Whole positions show without a decimal part.
    val seriesLabel =
        place?.let { p ->
            p.entry.position?.let { pos ->
                "${p.series.name} ${if (pos % 1.0 == 0.0) pos.toInt() else pos}"
            } ?: p.series.name
        }
    // A badge appears only when the local member is known and has a reading entry for this item
    // under their ID.
    val event = readerId?.let { item.reading[it] }
    Column(Modifier.clickable(role = Role.Button) { onOpen(item.item.copy.id) }) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The effective cover supplies both the URL and the hash passed to `Cover`, along with
            // the copy's format.
            item.item.effectiveCover().let { cover ->
                Cover(
                    cover.url,
                    work.title,
                    authors,
                    34.dp,
                    50.dp,
                    cover.hash,
                    item.item.copy.format,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    work.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = Type.itemTitle,
                )
                // The format label is always present, with " · in box" added when the copy belongs
                // to a box set. Series position 3.0 reads "Name 3", 2.5 reads "Name 2.5", and no
                // position gives just the name.
                Text(
                    listOfNotNull(
                        authors.takeIf { it.isNotEmpty() },
                        seriesLabel,
                        item.item.copy.format.label +
                            (if (item.item.copy.boxSetId != null) " · in box" else ""),
                    ).joinToString(" · "),
                    color = Night.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (event != null) {
                StatusBadge(event.status)
            }
        }
        HorizontalDivider(color = Night.plum)
    }
}

/** How much of a series stands on the shelf: "3 of 7 on your shelf", or "3 on your shelf" without a known total. */
internal fun SeriesSummary.onShelf(): String =
    progress.total?.let { "${progress.owned} of $it on your shelf" } ?: "${progress.owned} on your shelf"
