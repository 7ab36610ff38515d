/*
 * Turns shared text into a book destination, then either navigates at once or falls back to a
 * manual title search. A LaunchedEffect runs the share resolver and checks the library for a
 * match, calling onOpen with a book, work, online or find route. Only a blank resolved query keeps
 * the screen open: unrecognised becomes an empty string, which swaps the loading message for a
 * search form. The search button reuses the kept source URL when it builds the find route.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.OnlineOpen
import nl.zalvoto.spinebound.shared.ShareResolution
import nl.zalvoto.spinebound.shared.toJson

@Composable
fun ShareScreen(app: SpineboundApp, text: String, onBack: () -> Unit, onOpen: (Route) -> Unit) {
    // Null means resolution is still running; any non-null value, even an empty one, shows the
    // search form and seeds its field.
    var unrecognised by remember { mutableStateOf<String?>(null) }
    var sourceUrl by remember { mutableStateOf<String?>(null) }

    // Keyed on text, so new shared text cancels and restarts the lookup; recomposition alone does
    // not rerun it.
    LaunchedEffect(text) {
        when (val outcome = app.shareResolver.resolve(text)) {
            is ShareResolution.Found -> when (val open = app.library.findOnline(outcome.book)) {
                is OnlineOpen.OnShelf -> onOpen(Route.Book(open.copyId))
                is OnlineOpen.Work -> {
                    // Attach the shared link to the wish as a source before opening it.
                    outcome.book.sourceUrl?.let { app.library.addWishSource(open.workId, it) }
                    onOpen(Route.Work(open.workId))
                }
                // With no library match, the found book is serialised into the route so the online
                // screen can show it.
                null -> onOpen(Route.Online(outcome.book.toJson()))
            }
            is ShareResolution.Unrecognised ->
                if (outcome.query.isBlank()) {
                    // Kept so that a later manual search still carries the shared link.
                    sourceUrl = outcome.sourceUrl
                    unrecognised = ""
                } else {
                    onOpen(Route.Find(outcome.query, outcome.sourceUrl))
                }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 8.dp, top = 12.dp)) { BackButton(onBack) }
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val query = unrecognised
            if (query == null) {
                Text("Looking up the shared book…", style = MaterialTheme.typography.titleMedium)
            } else {
                Text("Couldn't recognise a book in this link", style = MaterialTheme.typography.titleMedium)
                Text("Search for it by title instead.", color = Night.muted)
                // rememberSaveable keeps typed text across configuration changes; it starts from
                // the query, which is empty on this path.
                var queryState by rememberSaveable { mutableStateOf(query) }
                OutlinedTextField(
                    value = queryState, onValueChange = { queryState = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true,
                )
                // Disabled while the field is blank; the text is trimmed, so "  Dune " searches
                // for "Dune".
                PillButton(
                    "Search", onClick = { onOpen(Route.Find(queryState.trim(), sourceUrl)) },
                    modifier = Modifier.fillMaxWidth(), enabled = queryState.isNotBlank(),
                )
            }
        }
    }
}
