/*
 * Draws the app's screens from a list of routes kept as a stack, where the last entry is shown and
 * the first is the tab root. Navigation callbacks either push a route, pop one, swap the top
 * entry, or replace the whole list with a new root. Each stack position gets its own saved UI
 * state, and states for positions that leave the stack are dropped. A few one-shot values
 * (shelfRequest, shelfQuery, bookcaseVisit) carry a request across a root switch until the screen
 * that reads them clears it. ShelfTab and showBookcase decide whether the shelf tab shows the
 * bookcase or the home screen.
 */
package nl.zalvoto.spinebound

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.bookDataFromJson
import nl.zalvoto.spinebound.shared.toJson

/**
 * Root composable. Every navigation change is an assignment of a new list to stack, which
 * recomposes and picks the screen for stack.last().
 */
@Composable
fun Navigation(app: SpineboundApp, me: Member) {
    // A simple route stack, no nav library.
    var stack by rememberSaveable { mutableStateOf<List<Route>>(listOf(Route.Shelf)) }
    // A filter for the books list, applied when it opens.
    var shelfRequest by remember { mutableStateOf<ShelfRequest?>(null) }
    // A query handed to the shelf tab's bookcase; cleared once it has been used.
    var shelfQuery by remember { mutableStateOf<String?>(null) }
    // A one-off visit to the bookcase on the shelf tab; dropped when another tab opens.
    var bookcaseVisit by rememberSaveable { mutableStateOf(false) }
    // Runs on first composition and whenever the root tab changes, so switching to any other tab
    // ends a pending bookcase visit.
    LaunchedEffect(stack.first()) {
        if (stack.first() != Route.Shelf) bookcaseVisit = false
    }
    val route = stack.last()

    // Keep each visited screen's state. Pushed duplicates must stay isolated by their stack index;
    // the Books list always uses the stable "books" key.
    val holder = rememberSaveableStateHolder()
    // Both build a new list rather than mutating, so the state change triggers recomposition.
    val push: (Route) -> Unit = { stack = stack + it }
    val pop: () -> Unit = { stack = stack.dropLast(1) }

    // Shared text opens the share screen. Consume it so it doesn't re-trigger on the next
    // recomposition.
    val shared by app.sharedText.collectAsState()
    // Resetting the flow to null re-keys this effect; that second run sees null and does nothing,
    // so one share pushes exactly one Shared route.
    LaunchedEffect(shared) {
        shared?.let {
            push(Route.Shared(it))
            app.sharedText.value = null
        }
    }

    // Android back must mirror the nav stack: pop within the stack first, then finish at the root.
    BackHandler(enabled = stack.size > 1 || stack.first() != Route.Shelf) {
        // Example: [Shelf, Book] pops to [Shelf]; a lone [Books] root goes back to [Shelf]; a lone
        // [Shelf] disables the handler so the system back finishes the activity.
        stack = if (stack.size > 1) stack.dropLast(1) else listOf(Route.Shelf)
    }

    // One content state per stack index, not per route value. Otherwise book A → B → A would pop
    // correctly from the stack but restore B's scroll/selection state.
    val seen = remember { linkedSetOf<String>() }
    // Example: [Shelf, Book(x)] gives key "1:" plus that route's hash; the key is recorded so it
    // can be removed later.
    val key = stateKey(stack.lastIndex, route).also { seen += it }
    // Any key seen before but absent from the current stack is removed from the holder. Example:
    // popping [Shelf, Book(a), Book(b)] to [Shelf, Book(a)] drops index 2's state, so pushing b
    // again starts fresh. "books" is always kept live.
    LaunchedEffect(stack) {
        val live = stack.mapIndexed { i, r -> stateKey(i, r) }.toSet() + "books"
        (seen - live).forEach(holder::removeState)
        seen.retainAll(live)
    }

    // The content box takes all height left over by the tab bar below it.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Everything rememberSaveable inside a screen is stored under this stack-position key.
            holder.SaveableStateProvider(key) {
            // Wraps all screens, handing down a callback that pushes a Box route.
            ProvideBoxSets(app, { push(Route.Box(it)) }) {
            when (route) {
                Route.Scan -> ScanScreen(
                    app,
                    { push(it) },
                    // A matched scan replaces the scanner with the book.
                    { stack = stack.dropLast(1) + Route.Book(it) },
                    pop,
                )
                is Route.Add -> AddBookScreen(
                    app, route.isbn, route.error, route.borrowing, route.manual,
                    {
                        // Came from scan? Return to the scanner below; otherwise put one in
                        // place of "Add".
                        stack = if (stack.getOrNull(stack.lastIndex - 1) == Route.Scan)
                            // Example: [Books, Scan, Add] returns to [Books, Scan]; [Books, Add]
                            // becomes [Books, Scan].
                            stack.dropLast(1) else stack.dropLast(1) + Route.Scan
                    },
                    // The added book replaces "Add" on the stack.
                    { stack = stack.dropLast(1) + Route.Book(it) },
                    { stack = listOf(Route.Wishlist) },
                    pop,
                    { book, owners -> push(Route.BoxSet(book.toJson(), owners = owners)) },
                )
                is Route.Book -> {
                    // Held so the edit route opened from this book knows which copy it came from.
                    val copyId = route.copyId
                    // The bookcase callback stores the query, marks a one-off visit and resets to
                    // the Shelf root, so ShelfTab opens the bookcase filtered by it; the last
                    // callback swaps this book for another instead of stacking.
                    BookScreen(app, copyId, me, pop, { push(Route.Series(it)) }, { push(Route.Lend(it)) }, { push(Route.BookLabels(it)) }, { push(Route.EditBook(it, copyId)) }, { push(Route.Book(it)) }, { push(Route.Work(it)) }, { json, copy -> push(Route.BoxSet(json, copy)) }, { push(Route.Collection(it)) }, { shelfQuery = it; bookcaseVisit = true; stack = listOf(Route.Shelf) }, { stack = stack.dropLast(1) + Route.Book(it) })
                }
                is Route.ShelfOpen -> OpenShelfScreen(app, route.shelfId, pop, {
                    push(Route.Book(it))
                })
                is Route.EditBook -> EditBookScreen(app, route.workId, route.copyId, pop)
                is Route.Box -> BoxViewScreen(app, route.boxId, pop, { push(Route.Book(it)) })
                is Route.BoxSet -> BoxSetScreen(app, bookDataFromJson(route.bookJson), route.copyId, route.owners, { ownedCopies -> stack = stack.dropLast(2) + Route.Book(ownedCopies.first()) }, pop)
                is Route.Online -> WorkScreen(app.library, null, bookDataFromJson(route.bookJson), app.lookup::withSeries, me, pop, { push(Route.Series(it)) }, { stack = stack.dropLast(1) + Route.Book(it) }, { stack = stack.dropLast(1) + Route.Work(it) })
                is Route.Work -> WorkScreen(app.library, route.workId, null, passThroughBook, me, pop, { push(Route.Series(it)) }, { stack = stack.dropLast(1) + Route.Book(it) })
                is Route.Series -> SeriesDetailScreen(
                    app, app.library, route.seriesId, pop,
                    { push(Route.Book(it)) }, { push(Route.Work(it)) }, { push(Route.Series(it)) },
                )
                // The pending request is passed in and cleared through the callback once the list
                // has applied it; because Books always uses the "books" key, its state survives
                // being reset as a root.
                Route.Books -> BooksScreen(app.library, shelfRequest, {
                    shelfRequest = null
                }, { push(Route.Add()) }, { push(Route.Book(it)) }, { push(Route.Series(it)) }, { push(Route.Collection(it)) }, { push(Route.Search) }, { push(Route.Browse) }, boxSetsEnabled(app), app.covers::load)
                // Find shares the search screen with Search but supplies an initial query and a
                // source URL; plain Search starts with an empty query and no URL.
                Route.Search, is Route.Find -> SearchScreen(
                    app.library, pop,
                    { push(Route.Book(it)) }, { push(Route.Series(it)) },
                    // A cross-link opens the books list filtered by it.
                    { shelfRequest = ShelfRequest(null, author = it); stack = listOf(Route.Books) }, { push(Route.Work(it)) },
                    { push(Route.Add()) }, app::search,
                    // A catalogue hit opens as an online work, keeping the link it was found through.
                    { push(Route.Online(it.copy(sourceUrl = (route as? Route.Find)?.sourceUrl).toJson())) },
                    (route as? Route.Find)?.query ?: "",
                )
                // Takes no back callback; the add screen reaches it by making it the only route.
                Route.Wishlist -> WishlistScreen(
                    app.library,
                    { push(Route.Book(it)) },
                    { push(Route.Work(it)) },
                )
                Route.Stats -> StatsScreen(app.library)
                is Route.Shared -> ShareScreen(app, route.text, pop) { stack = stack.dropLast(1) + it }
                is Route.Loans -> LoansScreen(app, pop, { push(Route.Book(it)) }, { push(Route.Add(borrowing = true)) })
                is Route.Lend -> LendScreen(app, route.copyId, pop)
                // Genres travel as their enum name and are turned back into a Genre with valueOf
                // in the Genre route.
                Route.Browse -> BrowseScreen(app.library, pop,
                    { push(Route.Genre(it.name)) }, { push(Route.Tag(it)) }, { push(Route.Collection(it)) },
                    { push(Route.Shelves) }, { push(Route.Archive) })
                is Route.Genre -> GenreScreen(app.library, Genre.valueOf(route.genre), null, me, pop, { push(Route.Book(it)) })
                is Route.Tag -> GenreScreen(app.library, null, route.tagId, me, pop, { push(Route.Book(it)) })
                is Route.Collection -> CollectionScreen(app.library, route.collectionId, me, pop, { push(Route.Book(it)) })
                is Route.BookLabels -> BookLabelsScreen(app.library, route.workId, { app.syncLabels(route.workId) }, pop)
                Route.Archive -> ArchiveScreen(app, pop)
                Route.Readers -> ReadersScreen(app, pop)
                Route.Import -> ImportWizardScreen(app, pop)
                // Choosing a shelf resets the stack to the books list with that shelf as the
                // filter.
                Route.Shelves -> ShelvesScreen(app.library, shelfOrderEnabled(app), pop) {
                    shelfRequest = ShelfRequest(it); stack = listOf(Route.Books)
                }
                Route.Settings -> SettingsScreen(
                    app,
                    pop,
                    { push(Route.Readers) },
                    { push(Route.Shelves) },
                    { push(Route.Import) },
                )
                // The shelf tab receives the pending query and visit flag with callbacks to clear
                // each; the home lambda builds the home screen around the mode switch ShelfTab
                // passes in.
                Route.Shelf -> ShelfTab(app, shelfQuery, { shelfQuery = null }, bookcaseVisit, { bookcaseVisit = false }, { push(Route.Book(it)) }, { push(Route.ShelfOpen(it)) }, { push(Route.Shelves) }, {
                    // Opening the full books list from the bookcase sends a request with clear
                    // set.
                    shelfRequest = ShelfRequest(null, clear = true)
                    stack = listOf(Route.Books)
                }, { switch -> ShelfHomeScreen(app.library, app.homeCount, switch, { medium -> shelfRequest = ShelfRequest(null, format = medium); stack = listOf(Route.Books) }, { shelfRequest = ShelfRequest.all; stack = listOf(Route.Books) }, { push(Route.Series(it)) }, { shelfRequest = ShelfRequest.series; stack = listOf(Route.Books) }, { push(Route.Settings) }, { push(Route.Loans) }, { push(Route.Search) }, { push(Route.Activity) }, { push(Route.Readers) }) })
                is Route.Activity -> ActivityScreen(app.library, pop, { push(Route.Book(it)) }, { push(Route.Work(it)) })
            }
            }
            }
        }
        // The tab bar is hidden on Add, Scan, EditBook and BoxSet; picking a tab replaces the
        // whole stack with that root, while the scan button pushes on top.
        if (route !is Route.Add && route != Route.Scan && route !is Route.EditBook && route !is Route.BoxSet) {
            TabBar(stack.first(), { stack = listOf(it) }, { push(Route.Scan) })
        }
    }
}

/**
 * Books uses a fixed key; every other route is keyed by position and hash, so equal routes at
 * different depths never share state.
 */
private fun stateKey(index: Int, route: Route): String =
    if (route == Route.Books) "books" else "$index:${route.hashCode()}"

/**
 * Chooses between the bookcase and the home screen for the shelf tab, and builds a mode switch
 * that both screens receive so the user can flip between them.
 */
@Composable
private fun ShelfTab(
    app: SpineboundApp,
    query: String?,
    clearQuery: () -> Unit,
    visit: Boolean,
    hideVisit: () -> Unit,
    onBook: (String) -> Unit,
    onShelf: (String?) -> Unit,
    onShelves: () -> Unit,
    onBooks: () -> Unit,
    home: @Composable (@Composable () -> Unit) -> Unit,
) {
    val shelves by app.library.shelves.collectAsState(initial = null)
    // Composes nothing while the choice is still unknown, which happens when there is no visit, no
    // chosen mode and the shelves have not loaded yet.
    val bookcase = showBookcase(visit, app.shelfMode.bookcase, shelves?.isNotEmpty()) ?: return
    // An explicit Bookcase/Home choice ends a one-off visit.
    val modeSwitch: @Composable () -> Unit = {
        ShelfModeSwitch(bookcase) { bookcaseVisit ->
            hideVisit()
            // Stores the chosen mode; hideVisit runs first so a visit flag cannot override the
            // explicit choice.
            app.shelfMode.set(bookcaseVisit)
        }
    }
    if (bookcase) {
        BookcaseScreen(app, modeSwitch, onBook, onShelves, onBooks, onShelf, query, clearQuery)
    } else {
        home(modeSwitch)
    }
}

/**
 * Decides whether the bookcase shows, or null while that cannot yet be known. Examples: visit true
 * gives true; chosen false gives false even with shelves; chosen null with hasShelves null gives
 * null.
 */
internal fun showBookcase(visit: Boolean, chosen: Boolean?, hasShelves: Boolean?): Boolean? =
    when {
        // A one-off visit always shows the bookcase.
        visit -> true
        // With no chosen mode, the bookcase shows only when there are shelves, and the answer
        // stays unknown until shelves have loaded.
        chosen == null -> hasShelves
        else -> chosen
    }
