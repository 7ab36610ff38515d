package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookCollection
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Tag
import nl.zalvoto.spinebound.shared.inCollection
import nl.zalvoto.spinebound.shared.isPublisherLine

/** The selection state of lists that only open books. */
internal val noSelection = Selection(false, emptySet(), {}, {})

/**
 * Browse the library by genre (tiles two to a row, each with its number of books), by the reader's
 * own tags and by collection; below them the shelves and the archive.
 */
@Composable
fun BrowseScreen(
    library: Library,
    onBack: () -> Unit,
    onGenre: (Genre) -> Unit,
    onTag: (String) -> Unit,
    onCollection: (String) -> Unit,
    onShelves: () -> Unit,
    onArchive: () -> Unit,
) {
    val browse by library.browse.collectAsState(emptyList())
    val tags by library.tags.collectAsState(emptyList())
    val collections by library.collections.collectAsState(emptyList())
    var naming by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Each work counts once, however many copies of it there are.
    val works = remember(browse) { browse.distinctBy { it.item.work.id } }
    val genreCounts = remember(works) { works.flatMap { w -> w.item.genres.map { it.genre }.distinct() }.groupingBy { it }.eachCount() }
    // Only genres with books show, in the order Genre declares them.
    val genreRows = remember(genreCounts) { Genre.entries.filter { (genreCounts[it] ?: 0) > 0 }.chunked(2) }
    val tagCounts = remember(works) { works.flatMap { w -> w.item.tags.map { it.id } }.groupingBy { it }.eachCount() }
    val collectionCounts = remember(browse, collections) { collections.associate { it.id to browse.inCollection(it).size } }

    if (naming) {
        CollectionNameDialog(
            "New collection",
            collections,
            { name, publisher ->
                naming = false
                scope.launch { createCollectionAndOpen(onCollection, library, name, publisher) }
            },
            { naming = false },
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        item { BackButton(onBack) }
        item { Text("Browse", style = MaterialTheme.typography.headlineMedium, color = Night.text) }
        item { SectionTitle("Genres") }
        if (genreRows.isEmpty()) {
            item(content = ComposableSingletonsGenreUiKt.noGenresNote)
        } else {
            items(genreRows) { row -> GenreRowItem(row, genreCounts, onGenre) }
        }
        if (tags.isNotEmpty()) {
            item(content = ComposableSingletonsGenreUiKt.yourTagsHeader)
            item {
                ChipFlowRow {
                    tags.sortedWith(TagNameComparator()).forEach { tag ->
                        SpineChip("#${tag.name} ${tagCounts[tag.id] ?: 0}", false, { onTag(tag.id) })
                    }
                }
            }
        }
        item(content = ComposableSingletonsGenreUiKt.collectionsHeader)
        items(collections, key = { "c" + it.id }) { c ->
            ResultRow(c.name, booksLabel(collectionCounts[c.id] ?: 0), remember(onCollection, c) { OpenCollection(onCollection, c) })
        }
        item {
            SpineChip("New collection", false, { naming = true }, leading = ComposableSingletonsGenreUiKt.newCollectionIcon)
        }
        item(content = ComposableSingletonsGenreUiKt.browseSectionSpacer)
        item { ResultRow("Shelves", "Where your books stand", onShelves) }
        item { ResultRow("Archive", "Books that left the library", onArchive) }
    }
}

/**
 * The books of one [genre], or of one tag ([tagId]) when [genre] is null. The tags among those
 * books show as chips with their counts; picking one narrows the list to it, picking it again
 * widens it back.
 */
@Composable
fun GenreScreen(
    library: Library,
    genre: Genre?,
    tagId: String?,
    me: Member,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
) {
    val browse by library.browse.collectAsState(emptyList())
    val tags by library.tags.collectAsState(emptyList())
    val subTag = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val books = remember(browse, genre, tagId) {
        browse.filter { b ->
            if (genre != null) b.item.genres.any { it.genre == genre } else b.item.tags.any { it.id == tagId }
        }.sortedBy { it.item.work.title.lowercase() }
    }
    // The other tags on these books, most used first; the screen's own tag is not among them.
    val subTags: List<Map.Entry<Tag, Number>> = remember(books) {
        books.distinctBy { it.item.work.id }.flatMap { it.item.tags }.filter { it.id != tagId }
            .groupingBy { it }.eachCount().entries.sortedWith(EntryValueDescending())
    }
    val shown = books.filter { b -> subTag.value?.let { id -> b.item.tags.any { it.id == id } } ?: true }
    val title = genre?.label ?: tags.firstOrNull { it.id == tagId }?.let { "#${it.name}" } ?: ""
    val chip = remember(subTags) { GenreScreenItem(subTags, subTag) }

    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item { BackButton(onBack) }
        item {
            Column(Modifier.padding(bottom = Gap.item)) {
                Text(title, style = MaterialTheme.typography.headlineMedium, color = Night.text)
                Text(booksLabel(shown.size), color = Night.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (subTags.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Gap.item)) {
                    items(subTags.size) { i -> chip(this, i) }
                }
            }
        }
        items(shown, key = { it.item.copy.id }) { item -> GenreItemContent(item, me, noSelection, onBook) }
    }
}

/**
 * One collection: a hand-made list in its own order (each book can move up or down), or a
 * publisher line sorted by title. "Edit" renames it or changes its publisher, "Delete" removes the
 * list but not its books.
 */
@Composable
fun CollectionScreen(
    library: Library,
    collectionId: String,
    me: Member,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
) {
    val collections by library.collections.collectAsState(null)
    val browse by library.browse.collectAsState(emptyList())
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val collection = collections?.firstOrNull { it.id == collectionId }
    val books = remember(browse, collection) { collection?.let { browse.inCollection(it) }.orEmpty() }

    if (collection != null && editing) {
        CollectionNameDialog(
            "Edit collection",
            collections.orEmpty(),
            { name, publisher ->
                editing = false
                scope.launch { applyCollectionEdits(name, collection, library, publisher) }
            },
            { editing = false },
            current = collection,
        )
    }
    if (collection != null && deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Delete ${collection.name}?") },
            text = ComposableSingletonsGenreUiKt.deleteCollectionMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = false
                        scope.launch {
                            removeCollection(library, collection)
                            onBack()
                        }
                    },
                    content = ComposableSingletonsGenreUiKt.confirmDeleteCollectionLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = ComposableSingletonsGenreUiKt.deleteCollectionCancelLabel) },
            containerColor = Night.dusk,
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item { BackButton(onBack) }
        if (collection == null) return@LazyColumn
        item {
            Column(Modifier.padding(bottom = Gap.item)) {
                Text(collection.name, style = MaterialTheme.typography.headlineMedium, color = Night.text)
                Text(
                    listOfNotNull(booksLabel(books.size), collection.publisher?.let { "books from $it" }).joinToString(" · "),
                    color = Night.muted, style = MaterialTheme.typography.bodyMedium,
                )
                Row {
                    TextButton(onClick = { editing = true }, content = ComposableSingletonsGenreUiKt.editCollectionLabel)
                    TextButton(onClick = { deleting = true }, content = ComposableSingletonsGenreUiKt.deleteCollectionLabel)
                }
            }
        }
        if (books.isEmpty()) item(content = ComposableSingletonsGenreUiKt.emptyCollectionNote)
        items(books, key = { it.item.work.id }) { item ->
            CollectionItemContent(item, collection, scope, library, collectionId, me, noSelection, onBook, books)
        }
    }
}

/**
 * Name a collection and, for a publisher line, its publisher: [onSave] gets the trimmed name and
 * the publisher (blank for a list of one's own). A new collection's publisher starts as
 * [inheritFromPublisher]; editing [current] starts from its own values. A name another collection
 * already has is refused.
 */
@Composable
fun CollectionNameDialog(
    title: String,
    collections: List<BookCollection>,
    onSave: (name: String, publisher: String) -> Unit,
    onDismiss: () -> Unit,
    inheritFromPublisher: String? = null,
    current: BookCollection? = null,
) {
    var name by remember { mutableStateOf(current?.name ?: "") }
    var publisher by remember { mutableStateOf(current?.publisher ?: inheritFromPublisher ?: "") }
    val taken = collections.any { it.id != current?.id && it.name.equals(name.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Gap.item)) {
                OutlinedTextField(
                    name, { name = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletonsGenreUiKt.collectionNameLabel,
                    isError = taken,
                    supportingText = if (taken) {
                        { Text("There is already a collection with that name.") }
                    } else null,
                    singleLine = true,
                )
                OutlinedTextField(
                    publisher, { publisher = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletonsGenreUiKt.publisherLabel,
                    supportingText = ComposableSingletonsGenreUiKt.publisherMessage,
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), publisher.trim()) }, enabled = name.isNotBlank() && !taken) {
                Text("Save", color = Night.candle)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsGenreUiKt.collectionNameCancelLabel) },
        containerColor = Night.dusk,
    )
}
