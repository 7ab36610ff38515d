/*
 * Reads ISBN barcodes from the camera and adds the books to the library, either one at a time or
 * in a bulk run. Each camera frame goes to an ML Kit analyzer, which calls the latest onBarcodes
 * handler. In single mode the handler moves the scan state from Looking to Found, NotFound or
 * Seen, and the bottom sheet then waits for the user. In bulk mode the state stays Aiming, and
 * each accepted ISBN is looked up and added straight away, then listed in the session rows.
 * Owners, format, platform text and both session lists are saveable state, so they survive
 * recreation; the scan state, torch and counters are not. The helpers after the composables wrap
 * MutableState reads and writes, and they resolve or add a scanned ISBN against the library and
 * lookup services.
 */
package nl.zalvoto.spinebound

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageAnalysis
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.effectiveCover
import nl.zalvoto.spinebound.shared.placeholderTitle

/**
 * Path data in the 272×172 coordinate box of the scan frame; it is the same string that ScanFrame
 * parses.
 */
private const val ARCH = "M2 170 V70 A68 68 0 0 1 70 2 H202 A68 68 0 0 1 270 70 V170"

/**
 * How long the bulk "Adding…" indicator stays up after each bulk add finishes, because bulkCount
 * drops only after this delay.
 */
private const val BULK_SETTLE_MS = 1500L

/**
 * Stroke path for the torch icon, passed to RoundIconButton together with a second short stroke.
 */
private const val TORCH = "M7 3h10l-2 6v12H9V9L7 3z"

/** Flattens this session's scans to four strings each so they survive recreation. */
private val scannedSaver =
    Saver<List<Scanned>, List<String>>(
        save = { it.flatMap { s -> listOf(s.id, s.title, s.author, s.wished.toString()) } },
        restore = { flat ->
            flat.chunked(4).map { c ->
                Scanned(
                    c[0],
                    c[1],
                    c[2],
                    c[3].toBoolean(),
                )
            }
        },
    )

/**
 * Adds a bulk-scanned [book], or a placeholder for an ISBN the lookup didn't find, and returns its
 * entry for the session list. A copy already on the shelf comes back as [ScanStatus.Already].
 */
private suspend fun Library.quickAdd(
    isbn: Isbn,
    book: BookData?,
    owners: Set<String>,
    format: BookFormat?,
    platform: String,
): RecentScan {
    // Only a digital format carries a platform.
    val digital = platform.takeIf { format?.isDigital == true }
    // A null book means the lookup had no match, so only the ISBN, owners, format and platform can
    // be stored. Both calls get the same format and platform.
    val result = if (book == null) addPlaceholder(isbn, owners, format = format, platform = digital)
    else addBook(book, owners, format = format, platform = digital)
    // Duplicate is checked first, so a copy already on the shelf reports Already even when the
    // lookup missed. For example, a null book with a Duplicate result gives Already, not
    // Placeholder.
    val status = when {
        result is AddResult.Duplicate -> ScanStatus.Already
        book == null -> ScanStatus.Placeholder
        else -> ScanStatus.Added
    }
    // This when is used as an expression with no else branch, so it compiles only if these two
    // cases cover AddResult. A new subtype would need a branch here.
    val copyId = when (result) {
        is AddResult.Added -> result.copyId
        is AddResult.Duplicate -> result.copyId
    }
    // With no book, the title falls back to placeholderTitle of the ISBN-13 and the author to an
    // empty string. joinToString uses ", ", so two authors read "A, B". The fifth argument is the
    // cover hash, which is left null.
    return RecentScan(
        copyId,
        book?.title ?: placeholderTitle(isbn.isbn13),
        book?.authors?.joinToString().orEmpty(),
        book?.coverUrl,
        null,
        status,
    )
}

/**
 * Whether a scanned book has to go through the add screen instead of being added
 * directly: when it was matched by hand or is a box set.
 */
fun needsAddScreen(
    book: BookData,
    manualMatch: Boolean,
): Boolean = manualMatch || book.boxSet != null

/**
 * The camera scan screen: a viewfinder with the scan frame, and a bottom sheet that
 * follows the scan state (aiming, looking up, found, not found, already on the shelf).
 * Without camera permission it explains why, asks for it, or offers Google's scanner.
 */
@Composable
fun ScanScreen(
    app: SpineboundApp,
    onAdd: (Route.Add) -> Unit,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the screen is hosted in MainActivity, which serves
    // as the camera's lifecycle owner and provides scanIsbn.
    val activity = context as MainActivity
    val scope = rememberCoroutineScope()
    // Remembered, so one ScanVibration serves every frame callback and coroutine across
    // recompositions.
    val vibration = remember { ScanVibration(context) }

    // === Permission ===
    var hasCamera by remember {
        // Seeded from the current grant, so a user who already allowed the camera skips the
        // permission panel. After that, only the launcher callback changes it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set only when the system dialog refuses. It stays false on a first visit without permission,
    // so the declined message is not shown before the user has been asked.
    var denied by remember { mutableStateOf(false) }
    // The result arrives here after askCamera.launch. Granting flips hasCamera, which brings the
    // camera effect and preview into composition.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCamera = granted
        denied = !granted
    }

    // === Scan state ===
    var state by remember { mutableStateOf<ScanState>(ScanState.Aiming) }
    // Saved through scannedSaver, so the entries survive configuration change and process
    // recreation. Only its size is shown, in the session header.
    var added: List<Scanned> by rememberSaveable(stateSaver = scannedSaver) { mutableStateOf(emptyList()) }
    // Selected member ids. It starts empty and is filled with the local member by the effect
    // below.
    var owners by rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Null means no format was picked. Bulk adds then pass null to the library, and the Found and
    // NotFound cards show a fallback instead.
    var format by rememberSaveable { mutableStateOf<BookFormat?>(null) }
    // Free platform text. quickAdd passes it on only when the chosen format is digital.
    var formatPref by rememberSaveable { mutableStateOf("") }
    // Read on every composition. When it is false, the format fields are hidden and bulk and
    // placeholder adds send no format.
    val showFormats = formatsEnabled(app)
    // Kept in plain remember, so after recreation the flag starts false.
    var torchOn by remember { mutableStateOf(false) }
    // True while a single-scan add is in flight. The add buttons are disabled while it is set, so
    // a second tap can't start a second add.
    var saving by remember { mutableStateOf(false) }

    // === Owners (default to Me) ===
    val members by app.library.members.collectAsState(emptyList())
    // Null until the flow first emits, so owners can start out empty.
    val me by app.library.localMember.collectAsState(null)
    // Keyed on me, so it runs with null first and again when the local member arrives. It fills
    // the set only while it is still empty, so a restored or hand-picked selection is kept.
    LaunchedEffect(me) {
        if (owners.isEmpty()) {
            me?.let { owners = setOf(it.id) }
        }
    }

    // === Scan mode + bulk ===
    val bulk = app.scanMode.bulk
    // Number of bulk scans still in their lookup, add or settle delay; the spinner shows while it
    // is above zero. It is not saved, so recreation resets it to 0.
    var bulkCount by remember { mutableStateOf(0) }
    // The rows the session list draws, newest first, because every path prepends. Saved through
    // recentScansSaver.
    var recent: List<RecentScan> by rememberSaveable(stateSaver = recentScansSaver) { mutableStateOf(emptyList()) }

    // Transient notice, cleared after three seconds.
    var undoMsg by remember { mutableStateOf<String?>(null) }
    // Keyed on the message. A different message restarts the three-second timer. Writing the same
    // string again does not change the state, so it does not extend the timer.
    LaunchedEffect(undoMsg) { if (undoMsg != null) { delay(3000); undoMsg = null } }

    // One debounce per screen instance. accept gets the ISBN-13 and the current time, and only a
    // non-null result lets the scan through.
    val debounce = remember { ScanDebounce() }

    // Handles the barcodes of one camera frame.
    val onBarcodes: (List<Barcode>) -> Unit = { barcodes ->
        val isbn = barcodes.firstNotNullOfOrNull { code -> code.rawValue?.let { Isbn.parse(it) } }
        if (isbn != null && state == ScanState.Aiming && debounce.accept(isbn.isbn13, System.currentTimeMillis()) != null) {
            // Reached only when a barcode in the frame parsed as an ISBN (the first such one is
            // used), the state is Aiming, and the debounce accepted it. The tick comes before the
            // owner check, so a bulk scan with no owner still vibrates.
            vibration.success()
            // Single mode: leaving Aiming is what stops later frames from starting another lookup
            // until the sheet sets Aiming again.
            if (!bulk) {
                state = ScanState.Looking(isbn)
                scope.launch {
                    // The shelf is checked first, so an owned copy skips the network lookup.
                    val copyId = app.library.copyOnShelf(isbn.isbn13)
                    // Any result that is not LookupResult.Found counts as a miss and becomes null.
                    val book = if (copyId == null) (app.lookup.lookup(isbn) as? LookupResult.Found)?.book else null
                    // Seen wins over everything. For example, a copy id "c1" gives Seen("c1") and
                    // no lookup is made; a miss gives NotFound with the scanned ISBN.
                    state = when {
                        copyId != null -> ScanState.Seen(copyId)
                        book == null -> ScanState.NotFound(isbn)
                        else -> ScanState.Found(book)
                    }
                }
            } else if (owners.isEmpty()) {
                // Nothing is added. The notice appears over the camera and clears itself after
                // three seconds.
                undoMsg = "Pick at least one owner to start scanning."
            } else {
                // Counted before the coroutine starts, so the spinner shows on the next frame. The
                // state stays Aiming, so other barcodes are still accepted while this add runs.
                bulkCount++
                scope.launch {
                    // Bulk mode doesn't check the shelf first. quickAdd reports an existing copy
                    // as Already instead.
                    val book = (app.lookup.lookup(isbn) as? LookupResult.Found)?.book
                    // manualMatch is passed as false, so in bulk mode only a box set leaves for
                    // the add screen.
                    if (book != null && needsAddScreen(book, false)) {
                        // Navigates with only the ISBN. Nothing is added and the session lists
                        // stay as they are.
                        onAdd(Route.Add(isbn = isbn.isbn13))
                    } else {
                        // owners, format and formatPref are read through their state at this
                        // point, after the lookup, so a chip changed during the lookup applies to
                        // this add.
                        val scan = app.library.quickAdd(isbn, book, owners, if (showFormats) format else null, formatPref)
                        // Prepended, so the newest scan is the top row.
                        recent = listOf(scan) + recent
                        // quickAdd only produces Already, Placeholder or Added, so the wished flag
                        // comes out false for these entries.
                        added = added + Scanned(scan.id, scan.title, scan.author, scan.status == ScanStatus.Wished)
                    }
                    // Keeps the spinner up 1.5 s longer. The decrement follows either branch
                    // unless the scope is cancelled first, which rememberCoroutineScope does when
                    // the screen leaves composition.
                    delay(BULK_SETTLE_MS)
                    bulkCount--
                }
            }
        }
    }
    // The analyzer is installed once per controller, so it calls through this holder. Each frame
    // then reaches the handler from the latest composition, with the current bulk flag, and not a
    // handler captured when the effect first ran.
    val currentOnScan by rememberUpdatedState(onBarcodes)

    // Created once and kept across permission changes, so the effect below binds and unbinds this
    // same controller.
    val controller = remember {
        LifecycleCameraController(context).apply {
            // Image capture and video stay off; the preview is shown through the PreviewView.
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        }
    }

    // Feeds camera frames to the barcode scanner while the camera is allowed.
    if (hasCamera) {
        // Keyed on controller, so it runs once for as long as hasCamera holds. It starts when
        // permission is granted mid-session and disposes when this branch or the screen leaves
        // composition.
        DisposableEffect(controller) {
            // A new ML Kit barcode client for each run of the effect, closed in onDispose.
            val scanner = BarcodeScanning.getClient()
            // The main executor runs both analysis and the result callback on the main thread, so
            // the handler can write Compose state directly.
            val executor = ContextCompat.getMainExecutor(context)
            // getValue(scanner) is null when the scanner gave no result for a frame; orEmpty turns
            // that into an empty list, which the handler ignores. Only raw values are used, so the
            // coordinate system matters only to ML Kit.
            controller.setImageAnalysisAnalyzer(
                executor,
                MlKitAnalyzer(listOf(scanner), ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL, executor) { result ->
                    currentOnScan(result.getValue(scanner).orEmpty())
                },
            )
            // The camera follows the activity's lifecycle while this composable is shown, and is
            // unbound when it leaves.
            controller.bindToLifecycle(activity)
            // The teardown order is: stop the camera, drop the analyzer, then close the ML Kit
            // client that the analyzer used.
            onDispose {
                controller.unbind()
                controller.clearImageAnalysisAnalyzer()
                scanner.close()
            }
        }
    }

    // Three stacked parts: the top bar, the camera panel taking the space left by weight(1f), and
    // the bottom sheet capped at 460 dp.
    Column(Modifier.fillMaxSize().background(Night.background)) {
        // === Top bar: close · title · torch ===
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundIconButton(
                desc = "Close scanner",
                path = listOf("M6 6l12 12M18 6L6 18"),
                onClick = onClose,
            )
            Text(
                "Summon a book",
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            if (hasCamera) {
                // Shown only with the camera. The flag flips first and the new value goes to the
                // camera, and the button turns candle-coloured while the torch is on.
                RoundIconButton(
                    desc = "Toggle flashlight",
                    path = listOf(TORCH, "M12 13v2"),
                    dusk = torchOn,
                    onClick = { torchOn = !torchOn; controller.enableTorch(torchOn) },
                )
            } else {
                // An empty 44 dp box the size of the torch button keeps the title centred when the
                // button is absent.
                Box(Modifier.size(44.dp))
            }
        }

        // === Camera panel ===
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (hasCamera) {
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // Attaching the controller makes this view show its camera preview.
                            // FILL_CENTER crops to fill the panel instead of leaving bars.
                            this.controller = controller
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                        }
                    },
                    Modifier.fillMaxSize(),
                )
                // The frame and hint are stacked and centred over the preview by the Box's content
                // alignment.
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ScanFrame()
                    Text(
                        "Hold the barcode on the back cover inside the arch",
                        Modifier
                            .clip(RoundedCornerShape(Radius.chip))
                            .background(Night.background.copy(alpha = 0.75f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Night.text,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Drawn at the top of the camera panel and only in the camera branch, while
                // undoMsg is non-null.
                undoMsg?.let {
                    Text(
                        it,
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Night.selected)
                            .border(1.dp, Night.candle, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Night.text,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // No camera permission: explain, ask for it, or offer Google's scanner.
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Scanning needs the camera", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Spinebound only looks through the camera to read the barcode on the back of a book. Nothing is recorded or kept.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Extra notice only after an explicit refusal.
                    if (denied) {
                        Text(
                            "Camera access was declined. Allow it in the system settings, or use one of the options below.",
                            color = Night.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The answer comes back through askCamera's callback, which updates hasCamera
                    // and denied.
                    PillButton("Allow camera", Modifier.fillMaxWidth(), onClick = { askCamera.launch(Manifest.permission.CAMERA) })
                    // Runs the activity's external scanner. A read ISBN opens the add screen with
                    // it, and an error opens the add screen with that error.
                    PillOutlinedButton(
                        "Use Google's scanner",
                        Modifier.fillMaxWidth(),
                        onClick = { activity.scanIsbn({ isbn -> onAdd(Route.Add(isbn = isbn)) }, { onAdd(Route.Add(error = it)) }) },
                    )
                }
            }
        }

        // === Bottom sheet ===
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp)
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Night.dusk)
                .border(1.dp, Night.border, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Drag handle.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(40.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Night.outline),
            )

            // The state is read once into s, so the smart casts in the branches below hold for
            // this composition.
            when (val s = state) {
                ScanState.Aiming -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(Gap.item)) {
                        // Switching mode goes through app.scanMode, and bulk is read from it again
                        // on the next composition.
                        SpineChip("Bulk scan", bulk, { app.scanMode.set(true) })
                        SpineChip("Single scan", !bulk, { app.scanMode.set(false) })
                    }
                    // Owner and format pickers appear here only in bulk mode, because single mode
                    // asks for them on the Found and NotFound cards.
                    if (bulk) {
                        // Shown while any bulk scan is still counted in bulkCount.
                        if (bulkCount > 0) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                Text("Adding…", color = Night.muted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Text(
                            "Whose books are these?",
                            fontStyle = FontStyle.Normal,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The same owner set serves bulk adds and the single-scan cards.
                        OwnerChips(members, owners) { owners = it }
                        // While this warning shows, accepted bulk scans only raise the notice.
                        if (owners.isEmpty()) {
                            Text(
                                "Pick at least one owner to start scanning.",
                                color = Night.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // format is passed unchanged here, so null shows as no choice; the Found
                        // and NotFound cards show a fallback instead.
                        if (showFormats) {
                            FormatFields(format, formatPref, { format = it }, { formatPref = it })
                            if (format == null) {
                                Text(
                                    "Until you pick one, a book keeps its own format.",
                                    color = Night.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }

                    // The list appears once anything was added this session. The header counts
                    // added while the rows come from recent, and Undo removes the item from both.
                    if (added.isNotEmpty()) {
                        Text(
                            "Scanned this session · ${added.size}",
                            color = Night.muted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Column(
                            Modifier.heightIn(max = 216.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Rows follow recent, newest first.
                            recent.forEach { scan ->
                                Row(
                                    Modifier.then(
                                        if (scan.status != ScanStatus.Wished) {
                                            // Every row opens scan.id except wished scans, which
                                            // don't react to taps.
                                            Modifier.clickable(role = Role.Button) { onOpen(scan.id) }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A 36 by 54 dp cover that uses the row's cover URL and hash,
                                    // with the title and author passed in as well.
                                    Cover(scan.coverUrl, scan.title, scan.author, 36.dp, 54.dp, scan.coverHash)
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            scan.title,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.titleSmall,
                                        )
                                        // For example, label L with author A gives "L · A"; a
                                        // blank author leaves just L.
                                        val line = scan.status.label +
                                            if (scan.author.isNotBlank()) " · ${scan.author}" else ""
                                        when (scan.status) {
                                            // Placeholder rows show the needs-details badge and
                                            // the label only, with no author.
                                            ScanStatus.Placeholder -> {
                                                ChipFlowRow(Modifier.padding(top = 4.dp)) {
                                                    NeedsDetailsBadge()
                                                    Text(
                                                        scan.status.label,
                                                        Modifier.align(Alignment.CenterVertically),
                                                        color = Night.starlight,
                                                        style = MaterialTheme.typography.labelSmall,
                                                    )
                                                }
                                            }
                                            // Added rows show the status line plus a Review later
                                            // chip, which reflects scan.flagged.
                                            ScanStatus.Added -> {
                                                Text(
                                                    line,
                                                    color = Night.muted,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                                ChipFlowRow(Modifier.padding(top = 4.dp)) {
                                                    // The badge shows only once the row has been
                                                    // flagged.
                                                    if (scan.flagged) {
                                                        NeedsDetailsBadge(Modifier.align(Alignment.CenterVertically))
                                                    }
                                                    SpineChip("Review later", scan.flagged, {
                                                        // Stores the flag on the book's work, then updates
                                                        // the row.
                                                        scope.launch { setRecentNeedsDetails(app, scan, { recent }, { recent = it }) }
                                                    })
                                                }
                                            }
                                            else -> {
                                                // Any other status, including Already, shows just
                                                // the status line.
                                                Text(
                                                    line,
                                                    color = Night.muted,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                        }
                                    }
                                    // Rows that only report an existing copy have nothing to undo,
                                    // so they get no button.
                                    if (scan.status != ScanStatus.Already) {
                                        TextButton(onClick = {
                                            scope.launch {
                                                // The row leaves the lists only after
                                                // removeOrUndoRecentScan returns.
                                                removeOrUndoRecentScan(app, scan)
                                                // recent - scan drops the first equal row. added is
                                                // filtered by id, which drops every entry with that
                                                // id.
                                                recent = recent - scan
                                                added = added.filterNot { it.id == scan.id }
                                            }
                                        }) {
                                            Text("Undo")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Both buttons leave for the add screen: one with an empty route, one in
                    // manual mode.
                    ActionRow {
                        PillOutlinedButton("Enter ISBN", Modifier.weight(1f), onClick = { onAdd(Route.Add()) })
                        PillOutlinedButton("Add manually", Modifier.weight(1f), onClick = { onAdd(Route.Add(manual = true)) })
                    }
                }

                is ScanState.Looking -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        // Shown between the single-scan hit and the lookup result.
                        Text("Looking up ${s.isbn.isbn13}…", color = Night.muted)
                    }
                }

                is ScanState.Found -> {
                    // Only reached in single mode, after the shelf check found nothing and the
                    // lookup matched.
                    val book = s.book
                    val authors = book.authors.joinToString()
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // A 64 by 96 dp cover, with no cover hash passed.
                        Cover(book.coverUrl, book.title, authors, 64.dp, 96.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(book.title, style = MaterialTheme.typography.titleLarge)
                            // The subtitle joins the authors and the first series label with " ·
                            // ", dropping whichever is missing. With neither, it is empty.
                            Text(
                                listOfNotNull(
                                    authors.ifBlank { null },
                                    book.series.firstOrNull()?.let { seriesLabel(it.name, it.position) },
                                ).joinToString(" · "),
                                color = Night.secondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    Text(
                        "Whose book is it?",
                        fontStyle = FontStyle.Normal,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Edits here change the same owner set that bulk mode uses.
                    OwnerChips(members, owners) { owners = it }
                    // A chosen format wins; otherwise the book's own, unless it is digital.
                    val shownFormat = format ?: book.format?.takeUnless { it.isDigital } ?: BookFormat.PAPERBACK
                    // Selecting a format here sets format, which then overrides the book's own.
                    if (showFormats) {
                        FormatFields(shownFormat, formatPref, { format = it }, { formatPref = it })
                    }
                    // An empty owner set or an add in flight disables Add to shelf.
                    val canAdd = !saving && owners.isNotEmpty()
                    ActionRow {
                        PillButton("Add to shelf", Modifier.weight(1f), canAdd, onClick = {
                            saving = true
                            scope.launch {
                                // The entry is never marked wished, and the title and authors come
                                // from the looked-up book. Going back to Aiming is what lets the
                                // analyzer accept barcodes again; a copy already on the shelf
                                // shows as Seen.
                                addBookFromScan(
                                    app, book, shownFormat, authors, owners, showFormats, formatPref,
                                    { added }, { recent }, { added = it }, { recent = it }, { state = it }, { saving = it },
                                )
                            }
                        })
                        // book.isbn may be null, in which case the add screen opens without an
                        // ISBN.
                        PillOutlinedButton("Review first", Modifier.weight(1f), onClick = { onAdd(Route.Add(isbn = book.isbn?.isbn13)) })
                    }
                    // Returns to Aiming without adding anything, which lets new barcodes through
                    // again.
                    TextButton(
                        onClick = { state = ScanState.Aiming },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        Text("Scan another")
                    }
                }

                is ScanState.NotFound -> {
                    // Reached after the shelf check and the lookup both came up empty.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Not found online",
                            fontStyle = FontStyle.Normal,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "ISBN ${s.isbn.isbn13} is not in Open Library or Google Books.",
                            color = Night.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("Whose book is it?", color = Night.muted, style = MaterialTheme.typography.labelMedium)
                    OwnerChips(members, owners) { owners = it }
                    // There is no book format here, so without a pick the fields show PAPERBACK.
                    val shownFormat = format ?: BookFormat.PAPERBACK
                    if (showFormats) {
                        FormatFields(shownFormat, formatPref, { format = it }, { formatPref = it })
                    }
                    PillButton(
                        "Add as placeholder",
                        Modifier.fillMaxWidth(),
                        !saving && owners.isNotEmpty(),
                        onClick = {
                            saving = true
                            scope.launch {
                                // With a null book, quickAdd adds a placeholder. If a copy already
                                // exists it returns Already, and the row is listed either way.
                                val scan = app.library.quickAdd(
                                    s.isbn,
                                    null,
                                    owners,
                                    if (showFormats) format ?: BookFormat.PAPERBACK else null,
                                    formatPref,
                                )
                                // Ticks once the add returns, whatever status it reports.
                                vibration.success()
                                recent = listOf(scan) + recent
                                // Listed as not wished, matching the bulk path.
                                added = added + Scanned(scan.id, scan.title, scan.author, false)
                                // Cleared before returning to Aiming, so the buttons are enabled
                                // again by the next card.
                                saving = false
                                // Returning to Aiming re-arms the analyzer for the next barcode.
                                state = ScanState.Aiming
                            }
                        },
                    )
                    PillOutlinedButton(
                        "Enter details manually",
                        Modifier.fillMaxWidth(),
                        onClick = { onAdd(Route.Add(isbn = s.isbn.isbn13, manual = true)) },
                    )
                    Text(
                        "A placeholder keeps the ISBN and the copy. You can complete it later.",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                is ScanState.Seen -> {
                    // Remembered per copy id, so the flow is created once per copy and not on
                    // every recomposition. collectAsState starts at null.
                    val item by remember(s.copyId) { app.library.item(s.copyId) }.collectAsState(null)
                    Text(
                        "Already on your shelf",
                        color = Night.starlight,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The cover row appears only after the item flow emits a non-null item.
                    item?.let { shelfItem ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // effectiveCover is computed once and used for both the URL and the
                            // hash.
                            val cover = shelfItem.effectiveCover()
                            Cover(
                                cover.url,
                                shelfItem.work.title,
                                shelfItem.work.authors.joinToString(),
                                56.dp,
                                84.dp,
                                cover.hash,
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(shelfItem.work.title, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Belongs to " + shelfItem.owners.joinToString { it.name },
                                    color = Night.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    ActionRow {
                        PillButton("Open it", Modifier.weight(1f), onClick = { onOpen(s.copyId) })
                        // Back to Aiming without opening anything, so the next barcode is
                        // accepted.
                        PillOutlinedButton("Scan next", Modifier.weight(1f), onClick = { state = ScanState.Aiming })
                    }
                }
            }
        }
    }
}

/**
 * Shows one toggle chip per member, each with its owner dot. The composable holds no selection
 * itself: the caller stores whatever set onChange hands back. An empty member list draws an empty
 * row.
 */
@Composable
private fun OwnerChips(
    owners: List<Member>,
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
) {
    ChipFlowRow {
        for (member in owners) {
            // Membership is checked by member id, so two members with the same name still toggle
            // separately.
            val on = selected.contains(member.id)
            SpineChip(
                member.name,
                on,
                // Tapping a chip toggles that member in the selection.
                { onChange(if (on) selected - member.id else selected + member.id) },
            ) {
                // Each chip shows a 10 dp dot for its single member.
                OwnerDots(listOf(member), 10.dp)
            }
        }
    }
}

/** Tap an owner chip: toggle the member in the selected set. */
private fun toggleOwner(onChange: (Set<String>) -> Unit, wasSelected: Boolean, set: Set<String>, m: Member) =
    // When selected, drop the member from the set; otherwise add them.
    onChange(if (wasSelected) set - m.id else set + m.id)

/** A 44 dp circular button (candle when [dusk] is set, dusk otherwise) with a 20 dp stroke icon. */
@Composable
private fun RoundIconButton(desc: String, path: List<String>, dusk: Boolean = false, onClick: () -> Unit) =
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(if (dusk) Night.candle else Night.dusk)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) { StrokeIcon(if (dusk) Night.ink else Night.text, path, 20.dp) }

/**
 * The scan frame: a dashed candle outline with rounded top corners, two starlight dots and a
 * starlight scan line. Drawn in the frame's own 272×172 coordinates, scaled to the Compose size.
 */
@Composable
private fun ScanFrame() {
    // The frame outline, parsed once.
    val arches = remember { PathParser().parsePathString("M2 170 V70 A68 68 0 0 1 70 2 H202 A68 68 0 0 1 270 70 V170").toPath() }
    // The 272 by 172 dp canvas matches the path's coordinate box, so one scale factor fits both
    // axes.
    Canvas(Modifier.size(272.dp, 172.dp)) {
        // For example, at density 3 size.width is 816 px and s is 3, so the scan line from x 30 to
        // 242 lands at 90 to 726 px.
        val s = size.width / 272f        // same scale on both axes (the frame is 272×172)
        // Scaling about the origin keeps the path's (0, 0) at the canvas corner. Stroke widths
        // scale too, so 2.5 becomes 7.5 px at s = 3.
        withTransform({ scale(s, s, Offset.Zero) }) {
            // Outline arches.
            drawPath(
                arches, Night.candle,
                style = Stroke(width = 2.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)),
            )
            // Starlight dots near the top corners.
            listOf(30f to 27f, 244f to 30f).forEach { (x, top) ->
                drawCircle(Night.starlight, radius = 2.5f, center = Offset(x, top))
            }
            // Scan line, fading out at both ends.
            drawLine(
                Brush.horizontalGradient(listOf(Color.Transparent, Night.starlight, Color.Transparent), 30f, 242f),
                Offset(30f, 105f), Offset(242f, 105f), strokeWidth = 2f, cap = StrokeCap.Round,
            )
        }
    }
}

// The ScanScreen helpers below read and write the screen's state holders, resolve a scanned ISBN
// against the library and lookup services, and record an item that is already owned.
private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * A plain setter: writing value notifies any composition that read this state.
 */
private fun writeFirstFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readScanState(state: MutableState<ScanState>): ScanState = state.value

/**
 * resolve sets each of its outcomes through this setter.
 */
internal fun setScanState(state: MutableState<ScanState>, value: ScanState) {
    state.value = value
}

/**
 * alreadyOwned replaces the whole recent list through this setter, never editing it in place.
 */
internal fun setRecentScans(state: MutableState<List<RecentScan>>, value: List<RecentScan>) {
    state.value = value
}

internal fun readScanned(state: MutableState<List<Scanned>>): List<Scanned> = state.value

internal fun readSeenCodes(state: MutableState<Set<String>>): Set<String> = state.value

private fun readBookFormat(state: MutableState<BookFormat>): BookFormat = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFourthFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFourthFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Resolves a scanned ISBN. An unlinked copy already on a shelf routes to [Route.Add]; a copy
 * already on a shelf shows as [ScanState.Seen]; an open wish for the ISBN routes to [Route.Add].
 * Past those, the ISBN is looked up: a hit that needs the Add screen routes there, any other hit
 * shows as [ScanState.Found]. A miss shows a shelved copy as [ScanState.Seen] if there is one,
 * else [ScanState.NotFound].
 */
private suspend fun resolve(
    app: SpineboundApp,
    vibration: ScanVibration,
    onAdd: (Route.Add) -> Unit,
    scanState: MutableState<ScanState>,
    isbn: Isbn,
) {
    // The order matters: three library checks, each ending with a return, come before any network
    // lookup.
    val library = app.library

    // An unlinked copy of this ISBN is already on a shelf: hand over to Add.
    if (library.unlinkedOnShelf(isbn.isbn13)) {
        // The return keeps the later checks from also changing state or routing a second time.
        rejectAndAddRoute(vibration, onAdd, isbn)
        return
    }

    // Shelved already: show that copy instead.
    library.copyOnShelf(isbn.isbn13)?.let { owned ->
        vibration.reject()
        // The shelved copy's id becomes the Seen state, and no lookup is made.
        setScanState(scanState, ScanState.Seen(owned))
        return
    }

    // A wish for this ISBN goes straight to Add.
    if (library.wishIdForIsbn(isbn.isbn13) != null) {
        rejectAndAddRoute(vibration, onAdd, isbn)
        return
    }

    // Reached only when no unlinked copy, shelved copy or wish exists for the ISBN.
    when (val result = app.lookup.lookup(isbn)) {
        is LookupResult.Found -> {
            // A manual match for the found book may need the Add screen instead of the confirm card.
            if (needsAddScreen(result.book, library.manualMatch(result.book) != null)) {
                // A non-null manual match or a box set means the confirm card is skipped, with a
                // reject tick.
                rejectAndAddRoute(vibration, onAdd, isbn)
                return
            }
            // Only this path gives the success tick; every other outcome of resolve rejects.
            vibration.success()
            setScanState(scanState, ScanState.Found(result.book))
        }
        is LookupResult.NotFound -> {
            // A second shelf check runs after a miss. If it finds a copy, Seen is shown instead of
            // NotFound.
            library.copyOnShelf(isbn.isbn13)?.let { owned ->
                vibration.reject()
                setScanState(scanState, ScanState.Seen(owned))
                return
            }
            vibration.reject()
            // Sets NotFound, whose card offers a placeholder add.
            setScanState(scanState, ScanState.NotFound(isbn))
        }
    }
}

/** Gives the reject tick and routes to [Route.Add] for the scanned ISBN. */
private fun rejectAndAddRoute(
    vibration: ScanVibration,
    onAdd: (Route.Add) -> Unit,
    isbn: Isbn,
) {
    vibration.reject()
    // Passes the ISBN-13 positionally, as the route's first parameter.
    onAdd(Route.Add(isbn.isbn13))
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

internal fun readRecentScans(state: MutableState<List<RecentScan>>): List<RecentScan> = state.value

// Rejects the scan and, if the owned item is found, pushes it onto the recent scans as already owned.
private suspend fun alreadyOwned(
    vibration: ScanVibration,
    app: SpineboundApp,
    scans: MutableState<List<RecentScan>>,
    isbn13: String,
) {
    // Rejects even when no item turns up, in which case the list is left as it was.
    vibration.reject()
    // firstOrNull takes the item flow's first emission and stops collecting, so this is a one-shot
    // read. A null emission adds no row.
    app.library.item(isbn13).firstOrNull()?.let { item ->
        setRecentScans(
            scans,
            readRecentScans(scans).pushed(
                RecentScan(
                    id = isbn13,
                    title = item.work.title,
                    author = item.work.authors.joinToString(),
                    coverUrl = item.effectiveCover().url,
                    coverHash = item.effectiveCover().hash,
                    status = ScanStatus.Already,
                ),
            ),
        )
    }
}

private fun readSecondText(state: MutableState<String>): String = state.value

// Adds placeholder copies for scanned ISBNs that have no catalogue match and reports the
// outcome to the user.
private suspend fun addPlaceholder(
    app: SpineboundApp,
    vibration: ScanVibration,
    formatState: MutableState<BookFormat?>,
    ownedState: MutableState<Set<String>>,
    bulk: Boolean,
    textState: MutableState<String>,
    scannedState: MutableState<List<Scanned>>,
    recentState: MutableState<List<RecentScan>>,
    isbn: Isbn,
): Boolean {
    // PAPERBACK stands in when nothing is chosen. Outside bulk, both format and platform are sent
    // as null.
    val format = formatState.value ?: BookFormat.PAPERBACK
    // The platform text goes along only when bulk is set and the format is digital. For example, a
    // bulk scan with no format picked sends PAPERBACK and no platform.
    return when (val added = app.library.addPlaceholder(isbn = isbn, ownerIds = ownedState.value, format = if (bulk) format else null, platform = if (bulk && format.isDigital) textState.value else null)) {
        is AddResult.Added -> {
            // No directory entry, so the row has no title or author: the ISBN stands in for the
            // title and the author line stays blank.
            val title = placeholderTitle(isbn.isbn13)
            // The new copy's id keys the entry, so Undo can later filter it out by id.
            scannedState.value = scannedState.value + Scanned(added.copyId, title, "", wished = false)
            // Recorded as a placeholder in the recent-scans list.
            recentState.value = recentState.value.pushed(RecentScan(added.copyId, title, "", null, null, ScanStatus.Placeholder))
            // Ticks only for a new copy; the duplicate path rejects inside alreadyOwned.
            vibration.success()
            // Returns true only when a new copy was added, which callers use to decide whether to
            // report.
            true
        }
        is AddResult.Duplicate -> {
            // The existing copy's id is both the item key and the row id, and the row is marked
            // Already.
            alreadyOwned(vibration, app, recentState, added.copyId)
            false
        }
    }
}

/**
 * Runs addPlaceholder and reports only a new placeholder. A duplicate leaves statusState unchanged
 * and shows up as an Already row instead.
 */
private suspend fun addPlaceholderBulk(
    app: SpineboundApp,
    vibration: ScanVibration,
    formatState: MutableState<BookFormat?>,
    ownedState: MutableState<Set<String>>,
    bulk: Boolean,
    textState: MutableState<String>,
    scannedState: MutableState<List<Scanned>>,
    recentState: MutableState<List<RecentScan>>,
    statusState: MutableState<String>,
    isbn: Isbn,
) {
    if (addPlaceholder(app, vibration, formatState, ownedState, bulk, textState, scannedState, recentState, isbn)) {
        // The message names the scanned ISBN-13, so the user can tell which code had no match.
        statusState.value = "No match for ${isbn.isbn13}. Added as a placeholder."
    }
}
