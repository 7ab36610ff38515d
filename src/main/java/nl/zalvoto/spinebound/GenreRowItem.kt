package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import nl.zalvoto.spinebound.shared.Genre

// One row of genre tiles in BrowseScreen; a lone tile is padded with a spacer
// so it keeps the same width as tiles in full rows.
@Composable
internal fun GenreRowItem(
    genreRow: List<Genre>,
    genreCounts: Map<Genre, Int>,
    onOpenGenre: (Genre) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        genreRow.forEach { genre ->
            val count = genreCounts[genre] ?: 0
            GenreTile(genre, count, onClick = { onOpenGenre(genre) }, modifier = Modifier.weight(1f))
        }
        // The spacer's weight matches one tile, so a lone tile takes half the row minus the 8dp
        // gap. Only a row of exactly one is padded.
        if (genreRow.size == 1) Spacer(Modifier.weight(1f))
    }
}
