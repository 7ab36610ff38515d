package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.MAX_GENRES
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.tagKey
import nl.zalvoto.spinebound.shared.tagName

/**
 * One book's genres (three at most), tags and collections. The picks start from what is stored;
 * Save writes only what changed and goes back. [sync] asks the book sources again for this book's
 * labels; the stored picks are then loaded afresh.
 */
@Composable
fun BookLabelsScreen(library: Library, workId: String, sync: suspend () -> Boolean, onBack: () -> Unit) {
    val allTags by library.tags.collectAsState(initial = emptyList())
    val collections by library.collections.collectAsState(initial = emptyList())
    val initial = remember { mutableStateOf(Triple(emptyList<Genre>(), emptyList<String>(), emptySet<String>())) }
    val genres = remember { mutableStateOf(emptyList<Genre>()) }
    val tags = remember { mutableStateOf(emptyList<String>()) }
    val inCollections = remember { mutableStateOf(emptySet<String>()) }
    val reload = remember { mutableStateOf(0) }
    val status = remember { mutableStateOf("") }
    var work by remember { mutableStateOf<Work?>(null) }
    var typedTag by remember { mutableStateOf("") }
    var newCollection by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Every reload takes the stored labels as the new starting point, so unsaved picks are dropped.
    LaunchedEffect(reload.value) {
        val names = library.tags.first().associateBy({ it.id }, { it.name })
        val stored = Triple(
            library.genresOf(workId).sortedBy { it.rank }.map { it.genre },
            library.workTags(workId).first().mapNotNull { names[it.tagId] },
            library.collectionIdsOf(workId).first().toSet(),
        )
        initial.value = stored
        genres.value = stored.first
        tags.value = stored.second
        inCollections.value = stored.third
        // The screen shows only once the stored picks are in, so a pick made at once isn't replaced.
        work = library.work(workId)
    }
    val book = work ?: return

    // Runs one write at a time; the buttons stay disabled meanwhile.
    fun run(block: suspend () -> Unit) {
        busy = true
        scope.launch {
            try { block() } finally { busy = false }
        }
    }

    fun addTag() {
        val name = tagName(typedTag) ?: return
        if (tags.value.none { tagKey(it) == tagKey(name) }) tags.value = tags.value + name
        typedTag = ""
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.padding(top = 8.dp).offset(x = (-8).dp)) { BackButton(onBack) }
        Text("Genres, tags & collections", style = MaterialTheme.typography.headlineMedium)
        Text(book.title, color = Night.secondary, style = MaterialTheme.typography.bodyLarge)

        SectionTitle("Genres")
        Text("Up to three.", color = Night.muted, style = MaterialTheme.typography.bodySmall)
        ChipFlowRow {
            Genre.entries.forEach { genre ->
                val picked = genre in genres.value
                SpineChip(genre.label, picked, {
                    genres.value = if (picked) genres.value - genre else genres.value + genre
                }, enabled = picked || genres.value.size < MAX_GENRES)
            }
        }
        // Only hand-picked genres can be handed back to the automatic ones.
        if (book.genresByUser) {
            TextButton(
                onClick = { run { useAutomaticGenresAndReload(library, workId, reload) } },
                enabled = !busy,
                content = ComposableSingletonsGenreUiKt.useAutomaticGenresLabel,
            )
        }

        SectionTitle("Tags")
        ChipFlowRow {
            // A picked tag is taken off with a tap.
            tags.value.forEach { name ->
                SpineChip("$name  \u2715", true, { tags.value = tags.value - name })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = typedTag,
                onValueChange = { typedTag = it },
                modifier = Modifier.weight(1f),
                label = { Text("Add a tag") },
                singleLine = true,
            )
            TextButton(onClick = ::addTag, enabled = typedTag.isNotBlank()) { Text("Add") }
        }
        // Tags used elsewhere in the library that start like the typed text.
        val suggestions = allTags.filter { tag ->
            typedTag.isNotBlank() && tagKey(tag.name).startsWith(tagKey(typedTag)) &&
                tags.value.none { tagKey(it) == tag.key }
        }.take(6)
        if (suggestions.isNotEmpty()) {
            ChipFlowRow {
                suggestions.forEach { tag ->
                    SpineChip(tag.name, false, { tags.value = tags.value + tag.name; typedTag = "" })
                }
            }
        }

        SectionTitle("Collections")
        ChipFlowRow {
            collections.forEach { c ->
                val inIt = c.id in inCollections.value
                SpineChip(c.name, inIt, {
                    inCollections.value = if (inIt) inCollections.value - c.id else inCollections.value + c.id
                })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = newCollection,
                onValueChange = { newCollection = it },
                modifier = Modifier.weight(1f),
                label = { Text("New collection") },
                singleLine = true,
            )
            TextButton(onClick = {
                val name = newCollection.trim()
                newCollection = ""
                run {
                    runCatching { createCollectionInState(library, name, "", inCollections) }
                        .onFailure { newCollection = name; status.value = "The collection couldn't be created." }
                }
            }, enabled = newCollection.isNotBlank() && !busy) { Text("Create") }
        }

        TextButton(
            onClick = { run { refreshAndReport(sync, status, reload) } },
            enabled = !busy,
            content = ComposableSingletonsGenreUiKt.refreshLabel,
        )
        if (status.value.isNotEmpty()) {
            Text(status.value, color = Night.muted, style = MaterialTheme.typography.bodySmall)
        }

        PillButton("Save", Modifier.fillMaxWidth(), enabled = !busy) {
            run { saveLabelChanges(library, workId, onBack, initial, genres, tags, inCollections) }
        }
    }
}

/**
 * Save only what changed against [initial]: genres, tags (compared as sets of their tag keys)
 * and collections, then go back.
 */
private suspend fun saveLabelChanges(
    library: Library,
    workId: String,
    onBack: () -> Unit,
    initial: MutableState<Triple<List<Genre>, List<String>, Set<String>>>,
    genres: MutableState<List<Genre>>,
    tags: MutableState<List<String>>,
    inCollections: MutableState<Set<String>>,
) {
    val (initialGenres, initialTags, initialInCollections) = initial.value
    // Genres compare as ordered lists, so a reorder alone still triggers a save.
    if (genres.value != initialGenres) library.setGenres(setOf(workId), genres.value)
    // Tags compare as key sets, so a reorder or a duplicate key saves nothing.
    if (tags.value.map(::tagKey).toSet() != initialTags.map(::tagKey).toSet())
        library.setTags(workId, tags.value)
    if (inCollections.value != initialInCollections)
        library.setCollections(workId, inCollections.value)
    // Runs only after every needed write has returned; a throwing write skips it.
    onBack()
}

/** Switch the book back to automatic genres, then bump [reload]. */
private suspend fun useAutomaticGenresAndReload(
    library: Library,
    workId: String,
    reload: MutableState<Int>,
) {
    library.useAutomaticGenres(workId)
    // Bumped only after the switch returns; if it throws, nothing reloads.
    reload.value++
}

/** Run [refresh], report the outcome in [status], then bump [reload]. */
private suspend fun refreshAndReport(
    refresh: suspend () -> Boolean,
    status: MutableState<String>,
    reload: MutableState<Int>,
) {
    status.value = if (refresh())
        "Refreshed. Your own choices stayed."
    else
        "Open Library can't be reached right now."
    // Bumped after either outcome, so anything keyed on reload reruns even after a failed refresh.
    reload.value++
}

/** Create a collection and add it to the `inCollections` state. */
private suspend fun createCollectionInState(library: Library, name: String, publisher: String, inCollections: MutableState<Set<String>>) {
    // The set is read after the suspending create, so picks made meanwhile are kept along with the
    // new id.
    val collection = library.createCollection(name, publisher)
    inCollections.value = inCollections.value + collection.id
}

