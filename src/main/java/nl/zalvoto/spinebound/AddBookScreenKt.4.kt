package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Panel for linking a book added by hand to an online match: both covers, the note, the
// series line and the keep-photo or online-cover choice.
@Composable
private fun LinkBook(app: SpineboundApp, link: AddState.Link, onLinked: (String) -> Unit, onAddSeparate: () -> Unit, onDismiss: () -> Unit) {
    val work = link.work
    val hasCover = work.coverHash != null
    // Starts on the online cover only when the hand-added book has no photo. It is saveable, so
    // the choice survives recreation.
    val useOnline = rememberSaveable { mutableStateOf(!hasCover) }
    // This flag disables both Link and Add separate while a link runs, so a second tap cannot
    // start another link.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    link.note?.let {
        Text(text = it, style = MaterialTheme.typography.bodyMedium, color = Night.error)
    }
    Text(
        text = "This looks like \"${work.title}\" you added by hand",
        style = MaterialTheme.typography.titleMedium,
        color = Night.starlight
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(
                work.coverUrl,
                work.title,
                work.authors.joinToString(),
                width = 96.dp,
                height = 144.dp,
                cacheKey = work.coverHash
            )
            Text(
                text = "Yours",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(
                link.online.coverUrl,
                link.online.title,
                link.online.authors.joinToString(),
                width = 96.dp,
                height = 144.dp
            )
            Text(
                text = sourceLabel(link.online.source).removePrefix("Found via "),
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
    }
    // Only the first series is shown. With none, no series line appears.
    val series = link.online.series.firstOrNull()?.let {
        seriesLabel(it.name, it.position)
    }
    series?.let { Text(text = it, color = Night.text) }
    Text(
        text = "Linking adds the online cover link, series, ISBN and ids. " +
            "Your photo, owners, shelf, notes and reading stay as they are.",
        style = MaterialTheme.typography.bodyMedium,
        color = Night.muted
    )
    // The chips appear only when there is both a photo and an online cover. Otherwise the default
    // from useOnline stands: no photo means the online cover, and no online URL means keeping the
    // photo.
    if (hasCover && link.online.coverUrl != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SpineChip(
                "Keep my photo",
                selected = !useOnline.value,
                onClick = { useOnline.value = false })
            SpineChip(
                "Use online cover",
                selected = useOnline.value,
                onClick = { useOnline.value = true })
        }
    }
    PillButton(
        text = "Link",
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        onClick = {
            busy.value = true
            scope.launch {
                app.work.linkOnlineResult(
                    work.id,
                    link.online,
                    keepExistingCover = !useOnline.value
                )
                // The callback runs only after linkOnlineResult returns. busy is cleared after it.
                onLinked(work.id)
                busy.value = false
            }
        }
    )
    // Adding a separate book is offered only while the hand-added book has no ISBN-13.
    if (work.isbn13 == null) {
        PillOutlinedButton(
            text = "Add as a separate book",
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            onClick = onAddSeparate
        )
    }
    TextButton(onClick = onDismiss) { Text(text = "Cancel") }
}
