/*
 * Shows a dialog that searches every cover source for a book and lets the user pick one of the
 * covers it finds. findCovers collects candidate batches from the app's coverSearch and skips
 * repeated URL keys and repeated image bytes. It runs fetchTile for each new candidate, with at
 * most four at once, and hands batches and finished tiles back through callbacks. fetchTile uses
 * download, which runs on the IO dispatcher, then makes a downsampled preview. FindCoverDialog
 * keeps the UI state and reruns the whole search whenever its attempt counter changes. It turns
 * the counts it gets back into a failure message, a list of per-source problems or an empty-result
 * note.
 */
package nl.zalvoto.spinebound

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.CoverCandidate
import nl.zalvoto.spinebound.shared.CoverSearch
import nl.zalvoto.spinebound.shared.CoverSource
import nl.zalvoto.spinebound.shared.FetchedCover
import nl.zalvoto.spinebound.shared.coverUrlKey
import nl.zalvoto.spinebound.shared.outsideUrl
import nl.zalvoto.spinebound.shared.sha256Hex
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Upper limit on a downloaded image; download reads one byte past it so that a body that is too
 * large can be detected and dropped as null.
 */
private const val MAX_IMAGE_BYTES = 4_000_000
/**
 * Target long side, in pixels, for the decoded preview; fetchTile halves the sample only while the
 * result stays at least this long.
 */
private const val PREVIEW_EDGE = 600

/**
 * A short message for the user, paired with detail text that FindFailureView shows only after
 * Details is tapped.
 */
private class FindFailure(val message: String, val detail: String)

/** Collects cover candidates from every source and fetches new ones, at most four at a time.
 *  Returns the number of candidates that could not be downloaded or decoded. */
private suspend fun SpineboundApp.findCovers(
    query: CoverQuery,
    onBatch: (CoverSearch.SourceBatch) -> Unit,
    onTile: (CoverTile) -> Unit,
): Int = coroutineScope {
    /**
     * Counts candidates for which fetchTile returned null; it is read only after coroutineScope
     * has waited for every launched fetch.
     */
    var failures = 0
    /**
     * Allows four fetches at once; further fetches suspend in withPermit while later batches keep
     * being collected.
     */
    val gate = Semaphore(4)
    /**
     * URL keys already launched, so a candidate repeated within a batch or across batches is
     * fetched only once.
     */
    val seen = mutableSetOf<String>()
    /**
     * SHA-256 hashes of accepted bytes; a second URL that returns identical bytes adds no tile and
     * is not counted as a failure.
     */
    val hashes = mutableSetOf<String>()
    /**
     * Key of the book's current cover, if there is one; a candidate whose key matches it is
     * flagged as current.
     */
    val currentKey = query.currentUrl?.let(::coverUrlKey)
    /**
     * onBatch runs for every batch before any of its candidates are fetched, so per-source errors
     * reach the caller even when a batch found nothing.
     */
    coverSearch.searchBatches(query.title, query.author, query.isbn).collect { batch ->
        onBatch(batch)
        for (candidate in batch.found) {
            val key = coverUrlKey(candidate.url)
            if (!seen.add(key)) continue
            // Each fetch is a child of coroutineScope, so the function returns only after all of
            // them finish, and cancelling the caller cancels any downloads still running.
            launch {
                gate.withPermit {
                    val cover = fetchTile(candidate)
                    if (cover == null) {
                        // Null here means that every URL failed to download or decode; a small
                        // image is not a failure, because fetchTile still returns it.
                        failures++
                    } else if (hashes.add(cover.hash)) {
                        // Tiles are delivered in the order their fetches finish, not in the order
                        // the sources listed them.
                        onTile(
                            CoverTile(
                                candidate,
                                cover.item.bytes,
                                cover.item.preview,
                                cover.width,
                                cover.height,
                                key == currentKey,
                            ),
                        )
                    }
                }
            }
        }
    }
    /**
     * Candidates skipped because of a repeated key or hash are not included in this count.
     */
    failures
}

/** Downloads a candidate's URL, then its fallback, and decodes a preview downsampled by
 *  powers of two while its long side stays at least [PREVIEW_EDGE]. An image under 200
 *  pixels on its short side is passed over while the fallback is still left to try. */
internal suspend fun fetchTile(candidate: CoverCandidate): FetchedCover<CoverTile>? {
    // Holds a decoded primary image under 200 pixels on its short side; it is returned only if the
    // fallback gives no accepted image.
    var small: FetchedCover<CoverTile>? = null
    // The primary URL is tried first; a null fallback is dropped, so a candidate without one gets
    // a single attempt.
    for (url in listOfNotNull(candidate.url, candidate.fallbackUrl)) {
        // A 404, a body that is too large and an IOException all become null here, and the loop
        // moves on to the next URL.
        val bytes = try {
            download(url)
        } catch (e: IOException) {
            null
        } ?: continue
        // This first pass reads only the dimensions and allocates no pixels, so the sample size
        // can be chosen before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes that BitmapFactory cannot read leave outWidth at zero or below, and the URL is
        // treated as failed.
        if (bounds.outWidth <= 0) continue
        var sample = 1
        // Doubles the sample while the halved long side still reaches PREVIEW_EDGE. For 2400×1600,
        // 2400/2=1200 and 2400/4=600 pass, but 2400/8=300 fails, so the sample is 4 and the
        // preview is about 600×400. An image with a 1000-pixel long side keeps a sample of 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_EDGE) {
            sample *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        // The full decode can still fail after the bounds pass succeeded; that case also falls
        // through to the next URL.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode) ?: continue
        // Width and height come from the bounds pass, so they are the original dimensions, not the
        // preview's; the hash covers the raw downloaded bytes.
        val fetched = FetchedCover(
            CoverTile(candidate, bytes, bitmap, bounds.outWidth, bounds.outHeight),
            bytes.sha256Hex(),
            bounds.outWidth,
            bounds.outHeight,
        )
        // A small image is accepted when there is no fallback or it already is the fallback; only
        // a small primary with a fallback left is held back while the fallback is tried.
        if (minOf(fetched.width, fetched.height) >= 200 ||
            candidate.fallbackUrl == null ||
            url == candidate.fallbackUrl
        ) {
            return fetched
        }
        small = fetched
    }
    // Reached when no URL gave an accepted image; a small primary is returned if one was decoded.
    return small
}

/**
 * Makes a blocking GET request on the IO dispatcher. It returns null for a 404 or for a body over
 * MAX_IMAGE_BYTES, and throws IOException for any other status outside 200 to 299.
 */
private suspend fun download(url: String): ByteArray? = withContext(Dispatchers.IO) {
    // The address opened is the one that outsideUrl returns for the candidate URL.
    val connection = URL(outsideUrl(url)).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", "Spinebound/0.5.7 (Android)")
        // Reading responseCode sends the request and waits for the status, within the connect and
        // read timeouts set above.
        val code = connection.responseCode
        if (code == HttpURLConnection.HTTP_NOT_FOUND) return@withContext null
        // An IOException here, including a timeout or malformed URL, is caught in fetchTile,
        // which then tries the fallback URL, as it does after a 404.
        if (code !in 200..299) throw IOException("HTTP $code")
        // Reading at most MAX_IMAGE_BYTES + 1 bytes caps memory use; a result of that full length
        // means the body was too large, and takeIf turns it into null.
        connection.inputStream.use { it.readNBytes(MAX_IMAGE_BYTES + 1) }
            .takeIf { it.size <= MAX_IMAGE_BYTES }
    } finally {
        // Runs on every path, including the early null return and thrown exceptions, so the
        // connection is always released.
        connection.disconnect()
    }
}

/**
 * Full-screen dialog that fills its grid as findCovers produces tiles. The picking, stopped and
 * error holders are passed as MutableState objects to CoverItemContent; the other state is set by
 * the search effect.
 */
@Composable
fun FindCoverDialog(
    app: SpineboundApp,
    query: CoverQuery,
    onPicked: (String) -> Unit,
    onUploadPhoto: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Incremented by either retry button; because it is a LaunchedEffect key, each change cancels
    // any running search and starts a new one.
    var attempt by remember { mutableIntStateOf(0) }
    val tiles = remember { mutableStateListOf<CoverTile>() }
    // Latest error text for each source; a later batch from the same source overwrites the earlier
    // entry.
    val failed = remember { mutableStateMapOf<CoverSource, String>() }
    // Set when any batch reports retry; it controls whether SourceProblems shows its Retry button.
    var canRetry by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(true) }
    var failure by remember { mutableStateOf<FindFailure?>(null) }
    // This function only reads picking, stopped and error; the holders themselves are handed to
    // each tile's content.
    val pickingState = remember { mutableStateOf(false) }
    val picking by pickingState
    val stoppedState = remember { mutableStateOf(false) }
    val stopped by stoppedState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val scope = rememberCoroutineScope()

    // Keyed on attempt and stopped, so a change to either one cancels the running search. Once
    // stopped is true, the effect only hides the spinner and leaves the current tiles in place.
    LaunchedEffect(attempt, stopped) {
        if (stopped) {
            searching = false
            return@LaunchedEffect
        }
        // Clears the results of the previous attempt before searching, so a retry starts from an
        // empty grid.
        tiles.clear()
        failed.clear()
        failure = null
        canRetry = false
        searching = true
        // Counts the batches that flagged retry; used below to tell a search failure apart from a
        // download failure.
        var transport = 0
        try {
            val failures = app.findCovers(
                query,
                onBatch = { batch ->
                    batch.error?.let { failed[batch.source] = it }
                    if (batch.retry) {
                        transport++
                        canRetry = true
                    }
                },
                onTile = { tiles += it },
            )
            // Only an empty grid becomes a failure, and retryable batches take precedence. With 0
            // tiles, 2 retry batches and 3 failed downloads, the search message is shown with each
            // source's error. When there are tiles, source errors appear through SourceProblems
            // instead.
            failure = if (tiles.isEmpty() && transport > 0) {
                FindFailure(
                    "Couldn't search for covers. Check your connection and try again.",
                    failed.entries.joinToString("; ") { "${it.key}: ${it.value}" },
                )
            } else if (tiles.isEmpty() && failures > 0) {
                FindFailure(
                    "Couldn't download the covers. Check your connection and try again.",
                    "$failures downloads failed",
                )
            } else {
                null
            }
        } catch (cause: IOException) {
            // An IOException from the search itself ends the attempt with a search failure;
            // cancellation caused by a key change is not an IOException, so it passes through and
            // skips the line below.
            failure = FindFailure(
                "Couldn't search for covers. Check your connection and try again.",
                cause.message.orEmpty(),
            )
        }
        // Reached after success, after a computed failure or after a caught IOException, but not
        // after cancellation.
        searching = false
    }

    // usePlatformDefaultWidth = false lets the column below fill the whole screen instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(Gap.group),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Gap.item)) {
                Text("Find cover", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Covers for “${query.title}”. Tap one to use it.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Night.muted,
                )
            }
            // weight(1f) gives this column all the height left after the header, the error line
            // and the buttons, so the buttons stay visible while the tiles scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Gap.item),
            ) {
                // The failure view's retry button increments attempt, which reruns the search from
                // scratch.
                failure?.let { current ->
                    FindFailureView(
                        current,
                        onRetry = { attempt++ },
                    )
                }
                // Per-source errors are shown only after the search ends, and only when no overall
                // failure has replaced them.
                if (!searching && failed.isNotEmpty() && failure == null) {
                    SourceProblems(failed, canRetry) { attempt++ }
                }
                // This note also requires failure == null, so it never appears alongside a failure
                // message.
                if (!searching && tiles.isEmpty() && failure == null) {
                    Text(
                        "No covers found for this title and author. Try fixing the title, or upload a photo.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Night.muted,
                    )
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(Gap.group),
                    horizontalArrangement = Arrangement.spacedBy(Gap.item),
                ) {
                    // Tiles are keyed by candidate URL; findCovers launches one fetch per URL key,
                    // so the keys stay distinct within an attempt. CoverItemContent returns a
                    // function that is called with the grid item scope and the index.
                    items(tiles.size, key = { tiles[it].candidate.url }) { index ->
                        CoverItemContent(tiles, scope, app, onPicked, pickingState, stoppedState, errorState)(this, index)
                    }
                    // The progress row spans all three columns and comes after the tiles, so new
                    // tiles appear above it; its text changes once the first tile arrives.
                    if (searching) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = Gap.item),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                    color = Night.candle,
                                )
                                Text(
                                    if (tiles.isEmpty()) {
                                        "Searching Open Library, Google Books, Apple Books, Hardcover and more…"
                                    } else {
                                        "Still searching other sources…"
                                    },
                                    modifier = Modifier.padding(start = Gap.item),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Night.muted,
                                )
                            }
                        }
                    }
                }
            }
            // error is read from errorState, the holder passed to each tile's content.
            error?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Night.error)
            }
            // Both buttons are disabled while picking is true; Upload photo appears only when the
            // caller supplies onUploadPhoto.
            ActionRow {
                PillOutlinedButton(
                    "Keep current",
                    modifier = Modifier.weight(1f),
                    enabled = !picking,
                ) { onDismiss() }
                onUploadPhoto?.let {
                    PillOutlinedButton(
                        "Upload photo",
                        modifier = Modifier.weight(1f),
                        enabled = !picking,
                    ) { it() }
                }
            }
        }
    }
}

/**
 * Lists each failed source with its reason in the map's iteration order, then shows a Retry button
 * only when some batch asked for a retry.
 */
@Composable
private fun SourceProblems(failures: Map<CoverSource, String>, canRetry: Boolean, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for ((source, reason) in failures) {
            Text(
                "${source.label}: $reason",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted,
            )
        }
        if (canRetry) {
            TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

@Composable
private fun FindFailureView(failure: FindFailure, onRetry: () -> Unit) {
    // The details toggle is remembered inside this view, so it resets when the view leaves
    // composition, for example when a retry clears the failure.
    var showDetails by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(failure.message, style = MaterialTheme.typography.bodyMedium, color = Night.error)
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onRetry) { Text("Try again") }
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(if (showDetails) "Hide details" else "Details", color = Night.muted)
            }
        }
        if (showDetails) {
            Text(
                failure.detail,
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted,
            )
        }
    }
}

/**
 * Clickable tile showing a cropped preview, the original pixel size and the source label. Its
 * semantics description stands in for the image, whose own description is null.
 */
@Composable
internal fun CoverTileView(tile: CoverTile, enabled: Boolean, onClick: () -> Unit) {
    val source = tile.candidate.source.label
    Column(
        modifier = Modifier
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // For example, a current 1200×1800 tile reads "Use this cover, 1200 by 1800, from"
                // followed by the source label and ", the current cover".
                contentDescription =
                    "Use this cover, ${tile.width} by ${tile.height}, from $source" +
                        if (tile.current) ", the current cover" else ""
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // ContentScale.Crop fills the fixed 2:3 box and trims the edges of covers with other
        // proportions; the size shown below is the original one, not the preview's.
        Image(
            bitmap = tile.preview.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp))
                .background(Night.ink),
            contentScale = ContentScale.Crop,
        )
        Text(
            "${tile.width}×${tile.height}",
            style = MaterialTheme.typography.labelSmall,
            color = Night.text,
        )
        // The current tile gets a "Current" suffix and the accent colour, so it stands out from
        // the others.
        Text(
            if (tile.current) "$source · Current" else source,
            style = MaterialTheme.typography.labelSmall,
            color = if (tile.current) Night.candle else Night.muted,
        )
    }
}
