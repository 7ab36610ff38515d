/*
 * Builds the settings screen as one scrolling column of panels: navigation rows, the home-count
 * options, household and library tools, the Hardcover connection and the about section. Each panel
 * keeps its own small UI state with remember and runs slow work in a scope from
 * rememberCoroutineScope, so that work is cancelled when the panel leaves the composition. The
 * Hardcover flow runs through three plain functions. hardcoverFinishConnect completes an OAuth
 * redirect and then hands off to hardcoverCheck, which verifies a token before storing it.
 * hardcoverDisconnect revokes the sign-in and clears it. These functions take setter lambdas for
 * the panel's working and error state, and each sets working before launching, so the buttons
 * disable at once.
 */
package nl.zalvoto.spinebound

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.CopyState
import nl.zalvoto.spinebound.shared.HardcoverTokenRejected
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Medium
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.homeCount
import nl.zalvoto.spinebound.shared.state
import nl.zalvoto.spinebound.update.UpdatePanel
import java.util.concurrent.CancellationException

/**
 * Lays out every settings section in a fixed order; navigation to the readers, shelves and import
 * screens is delegated to the callbacks, while all other panels act directly on app.
 */
@Composable
fun SettingsScreen(
    app: SpineboundApp,
    onBack: () -> Unit,
    onReaders: () -> Unit,
    onShelves: () -> Unit,
    onImport: () -> Unit
) {
    // The whole column scrolls as one, so panels of any height stack without their own scrolling.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        BackButton(onBack)
        Text("Settings", style = MaterialTheme.typography.headlineMedium)
        Panel(padding = 0.dp) {
            SettingsRow("Readers", "Names, colours, merge duplicates", onClick = onReaders)
            SettingsRow("Shelves", "Where books stand", onClick = onShelves)
            // No onClick is passed, so this row is neither clickable nor shows a chevron; it only
            // displays the current value.
            SettingsRow("Theme", "Night")
        }
        // The Home section exists only while formatsEnabled(app) is true; with it off, no copies
        // are collected for it.
        if (formatsEnabled(app)) {
            val allItems by app.library.allCopies.collectAsState(emptyList())
            SectionTitle("Home", Modifier.padding(top = 8.dp))
            // Borrowed copies are dropped before counting, so they never add to the per-format
            // numbers or the home total.
            val items = allItems.filter { it.copy.state() != CopyState.BORROWED }
            val counted = app.homeCount.counted
            val titleOnce = app.homeCount.titleOnce
            // Each change hands the whole new set and the titleOnce flag to homeCount.set
            // together, never one value alone.
            CountOnHomePanel(items, counted, titleOnce) { updated, once ->
                app.homeCount.set(updated, once)
            }
        }
        SectionTitle("Household", Modifier.padding(top = 8.dp))
        HouseholdPanel(app)
        ApproveWebLoginPanel(app)
        ClaudeAccessPanel(app)
        SectionTitle("Library", Modifier.padding(top = 8.dp))
        ExportPanel(app.library)
        BackupPanel(app)
        StartFreshPanel(app)
        Panel {
            DetectSeriesRow(app)
        }
        SectionTitle("Connections", Modifier.padding(top = 8.dp))
        HardcoverPanel(app)
        SectionTitle("Import", Modifier.padding(top = 8.dp))
        Panel(padding = 0.dp) {
            SettingsRow("Bookshelf export", "Check, review and add", onClick = onImport)
        }
        SectionTitle("About", Modifier.padding(top = 8.dp))
        UpdatePanel(app.updates)
    }
}

/**
 * Draws a title on the left and a muted subtitle on the right; a row only becomes a button when
 * onClick is given.
 */
@Composable
private fun SettingsRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // The 48 dp minimum height keeps each row a usable touch target even when its texts are short.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
    ) {
        Text(title, color = Night.text, modifier = Modifier.weight(1f))
        Text(subtitle, color = Night.muted)
        if (onClick != null) {
            // The chevron appears only on clickable rows, matching the clickable modifier above.
            StrokeIcon(Night.muted, listOf("M9 5l7 7-7 7"), 16.dp)
        }
    }
}

/** Exports the library as CSV to a document the user picks. */
@Composable
private fun ExportPanel(library: Library) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    // CreateDocument gives a null uri when the user leaves the picker without choosing a file;
    // then nothing is written and status stays as it was.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { saveLibraryCsv(library, context, uri, status) }
    }
    Panel(padding = 12.dp) {
        Text("Export as CSV", style = MaterialTheme.typography.titleMedium)
        Text(
            "One row per copy: title, authors, ISBN, series, owners and every reader's status and rating. Opens in Excel and LibreOffice.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted
        )
        PillOutlinedButton("Export library", Modifier.fillMaxWidth()) {
            // The name is only a suggestion to the picker; the user can change it before saving.
            saver.launch("spinebound-library.csv")
        }
        // Only the exact text "Saved." is shown in the success colour; any other status text from
        // saveLibraryCsv is shown as an error.
        status.value?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = if (it == "Saved.") Night.sage else Night.error
            )
        }
    }
}

/**
 * Shows the Hardcover connection state and offers two ways to connect, OAuth through a browser tab
 * or a pasted personal token, plus checks, reading sync and series updates while connected.
 */
@Composable
private fun HardcoverPanel(app: SpineboundApp) {
    val state by app.hardcoverToken.status.collectAsState()
    var input by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The OAuth redirect arrives through hardcoverCallback; clearing it makes it run once.
    val deepLink by app.hardcoverCallback.collectAsState()
    // The effect restarts whenever deepLink changes; setting it back to null restarts it once more
    // with null, and then it does nothing.
    LaunchedEffect(deepLink) {
        deepLink?.let {
            app.hardcoverCallback.value = null
            hardcoverFinishConnect(scope, { working = it }, { error = it }, app, { input = "" }, it)
        }
    }

    Panel(padding = 12.dp) {
        Row {
            Text("Hardcover", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The order of the branches decides the label. For example, connected, rejected and
            // oauth gives "Sign-in expired", while not connected gives "Not connected" whatever
            // the other flags are.
            Text(
                when {
                    !state.connected -> "Not connected"
                    state.rejected -> if (state.oauth) "Sign-in expired" else "Token rejected"
                    state.username != null || state.oauth -> "Connected"
                    else -> "Token saved"
                },
                style = MaterialTheme.typography.labelMedium,
                color = when {
                    state.rejected -> Night.error
                    state.connected -> Night.starlight
                    else -> Night.muted
                }
            )
        }
        Text(
            "Adds series and volume numbers to books you scan, and finds books the other sources miss.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted
        )
        // A rejection message takes precedence over the signed-in name; when neither applies,
        // nothing is shown.
        when {
            state.rejected -> Text(
                if (state.oauth)
                    "Your Hardcover sign-in expired or was revoked. Connect Hardcover again. Lookups keep working without it."
                else
                    "Hardcover no longer accepts your token: it expired, was revoked, or Hardcover reset keys during its API beta. Connect Hardcover or paste a new token below. Lookups keep working without it.",
                style = MaterialTheme.typography.bodyMedium,
                color = Night.error
            )
            state.username != null -> Text("Signed in as @${state.username}", color = Night.text)
        }
        if (state.connected) {
            Text(
                "Requests today: ${app.hardcover.limiter.usedToday} of 5,000",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
        // The reading sync and refresh rows are hidden while the token is rejected, because both
        // need working Hardcover access.
        if (state.connected && !state.rejected) HardcoverReadingRow(app)
        if (state.connected && !state.rejected) HardcoverRefreshRow(app)
        // Hardcover's series for every book here, previewed before anything changes. It shows
        // itself only while the token is accepted.
        val copies by app.library.allCopies.collectAsState(emptyList())
        // Several copies can share one work, so the ids are made distinct before being passed on.
        UpdateSeriesFromHardcover(app, copies.map { it.work.id }.distinct())
        // Without OAuth available, the panel offers only the pasted-token field and its buttons.
        if (app.hardcoverOAuth.available) {
            // Disconnect is offered only for a live OAuth connection. In every other case,
            // including a connected pasted token, the Connect button is shown instead.
            if (state.connected && state.oauth && !state.rejected) {
                PillOutlinedButton(
                    "Disconnect",
                    Modifier.fillMaxWidth()
                ) { if (!working) hardcoverDisconnect(scope, { working = it }, app) }
            } else {
                PillButton(
                    if (working) "Connecting…" else "Connect Hardcover",
                    Modifier.fillMaxWidth(),
                    enabled = !working
                ) {
                    // Opens the authorize page in a custom tab. The redirect comes back later
                    // through hardcoverCallback, which the effect above passes to
                    // hardcoverFinishConnect.
                    CustomTabsIntent.Builder().build()
                        .launchUrl(context, Uri.parse(app.hardcoverOAuth.authorizeUrl()))
                }
            }
            Text("Advanced: paste a personal token", style = MaterialTheme.typography.titleSmall)
        }
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text(if (state.connected && !state.oauth) "Replace token" else "Personal API token") },
            singleLine = true,
            // Masks the token on screen while it is typed or pasted.
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrectEnabled = false
            ),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Night.error) }
        ActionRow {
            // Save stays disabled while a request runs or the field is blank, so a whitespace-only
            // token is never sent.
            PillButton(
                if (working) "Checking…" else "Save",
                Modifier.weight(1f),
                enabled = !working && input.isNotBlank()
            ) { hardcoverCheck(scope, { working = it }, { error = it }, app, { input = "" }, input) }
            if (state.connected) {
                PillOutlinedButton("Check", Modifier.weight(1f)) {
                    // Passing null checks the connection already stored instead of a new token,
                    // and does not restart the sync.
                    if (!working) hardcoverCheck(scope, { working = it }, { error = it }, app, { input = "" }, null)
                }
                // Remove exists only for pasted tokens; an OAuth connection is ended with
                // Disconnect instead.
                if (!state.oauth) PillOutlinedButton("Remove", Modifier.weight(1f)) {
                    if (!working) {
                        // The stored token is cleared first and then the sync state is reset, so
                        // no sync is left tied to the removed token.
                        app.hardcoverToken.clear()
                        app.hardcoverSync.reset()
                    }
                }
            }
        }
        Text(
            "Connect Hardcover signs you in on hardcover.app and renews itself. Or paste a token " +
                "from hardcover.app → Settings → API access. Either is stored encrypted on this " +
                "phone only, and requests run as you, so don't share a token. A pasted token has " +
                "the expiry you chose on Hardcover; when it ends, this shows \"Token rejected\".",
            style = MaterialTheme.typography.bodySmall,
            color = Night.muted
        )
    }
}

/**
 * Verifies a token with Hardcover and records the result. newToken is the typed text for Save, or
 * null for a routine Check of the stored connection.
 */
private fun hardcoverCheck(
    scope: CoroutineScope,
    setWorking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    app: SpineboundApp,
    clearInput: () -> Unit,
    newToken: String?
) {
    // Working and error are set before the coroutine starts, so the buttons disable and the old
    // error clears on this frame.
    setWorking(true)
    setError(null)
    scope.launch {
        try {
            // Verify before storing: a bad token should never replace a good one.
            val who = app.hardcover.username(newToken)
            // A new token is saved together with the returned username. A Check only marks the
            // existing token as accepted, again with the username.
            if (newToken != null) app.hardcoverToken.save(newToken, who) else app.hardcoverToken.markAccepted(who)
            // Only a new token restarts the sync; a routine Check leaves it as it is.
            if (newToken != null) {
                app.hardcoverSync.reset()
                app.hardcoverSync.launch(manual = true, activate = true)
            }
            clearInput()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HardcoverTokenRejected) {
            // Only an explicit Save reports the rejection as the cause.
            setError(if (newToken != null) "Hardcover didn't accept that token. Copy it again from hardcover.app → Settings → API access." else null)
        } catch (e: Exception) {
            // No clearInput on failure: the user may be mid-correction.
            setError("Couldn't reach Hardcover (${e.message}). Try again later.")
        } finally {
            // Runs on every outcome, including cancellation, so the panel never stays stuck
            // showing "Checking…".
            setWorking(false)
        }
    }
}

/** Finishes the OAuth round trip: completes the sign-in, starts the first sync and then
 *  checks the connection. */
private fun hardcoverFinishConnect(
    scope: CoroutineScope,
    setWorking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    app: SpineboundApp,
    clearInput: () -> Unit,
    redirect: String
) {
    // Working is raised before launch, as in hardcoverCheck, so Connect disables at once.
    setWorking(true)
    setError(null)
    scope.launch {
        // Becomes true only after hardcoverCheck has been started; from then on hardcoverCheck's
        // own finally clears working, not this one.
        var handedOff = false
        try {
            // Reads the four query parameters from the redirect into a map; any parameter that is
            // missing maps to null.
            app.hardcoverOAuth.complete(
                Uri.parse(redirect).let { uri ->
                    listOf("code", "state", "iss", "error").associateWith { uri.getQueryParameter(it) }
                }
            )
            app.hardcoverSync.reset()
            app.hardcoverSync.launch(manual = true, activate = true)
            // Working is lowered just before hardcoverCheck, which raises it again at once and
            // keeps it up until its own request ends.
            setWorking(false)
            // The check runs with null, so it confirms the new connection and stores the username
            // without restarting the sync started just above.
            hardcoverCheck(scope, setWorking, setError, app, clearInput, null)
            handedOff = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: HardcoverOAuthException) {
            // OAuth failures show their own message; any other exception gets the generic
            // "Couldn't reach Hardcover" text.
            setError(e.message)
        } catch (e: Exception) {
            setError("Couldn't reach Hardcover (${e.message}). Try again later.")
        } finally {
            if (!handedOff) setWorking(false)
        }
    }
}

/**
 * Ends an OAuth connection: asks Hardcover to revoke it, then removes the local token and the sync
 * state.
 */
private fun hardcoverDisconnect(
    scope: CoroutineScope,
    setWorking: (Boolean) -> Unit,
    app: SpineboundApp
) {
    setWorking(true)
    scope.launch {
        try {
            // The finally block below clears the local token and resets the sync whether revoke
            // succeeds or throws.
            app.hardcoverOAuth.revoke()
        } finally {
            app.hardcoverToken.clear()
            app.hardcoverSync.reset()
            setWorking(false)
        }
    }
}

/**
 * Explains the series detection and runs detectSeries from a button. busy and result are passed as
 * MutableState so detectSeries can update what this row shows.
 */
@Composable
private fun DetectSeriesRow(app: SpineboundApp) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val ink = Night.text

    Text(
        "Puts books without a series into one, from Hardcover when connected and from " +
            "titles like \"Title (Series)\" or \"Series 3\" otherwise. Books already in a " +
            "series are never changed.",
        style = MaterialTheme.typography.bodySmall,
        color = Night.muted
    )
    // The outcome text stays on screen after the run until the next run replaces it.
    result.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = ink) }
    // The button reads busy to disable itself and show "Detecting…", which keeps a second run from
    // starting while one is in progress.
    PillOutlinedButton(
        if (busy.value) "Detecting…" else "Detect series",
        Modifier.fillMaxWidth(),
        enabled = !busy.value
    ) { scope.launch { detectSeries(app, busy, result) } }
}

/**
 * Same pattern as DetectSeriesRow, for refreshHardcoverTitles; only the texts and the called
 * function differ.
 */
@Composable
private fun HardcoverRefreshRow(app: SpineboundApp) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val ink = Night.text

    Text(
        "Translated editions show the book's original title, and books without an author " +
            "get Hardcover's. Titles and authors you edited are never changed.",
        style = MaterialTheme.typography.bodySmall,
        color = Night.muted
    )
    result.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = ink) }
    PillOutlinedButton(
        if (busy.value) "Refreshing…" else "Refresh from Hardcover",
        Modifier.fillMaxWidth(),
        enabled = !busy.value
    ) { scope.launch { refreshHardcoverTitles(app, busy, result) } }
}

/**
 * A switch for reading-status sync from Hardcover, with the last-sync summary, any sync error and
 * a manual Sync now button shown while it is on.
 */
@Composable
private fun HardcoverReadingRow(app: SpineboundApp) {
    val sync by app.hardcoverSync.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The whole row handles the tap and flips enabled; the Switch below has no handler and only
    // shows the state.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable(role = Role.Switch) { app.hardcoverSync.setEnabled(!sync.enabled) }
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text("Sync reading status from Hardcover", color = Night.text)
            Text(
                "Your status, dates and rating for books in this library follow your Hardcover " +
                    "library. Other readers are never touched, and nothing is written to Hardcover.",
                style = MaterialTheme.typography.bodySmall,
                color = Night.muted
            )
        }
        Switch(
            checked = sync.enabled,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Night.ink,
                checkedTrackColor = Night.candle,
                uncheckedThumbColor = Night.muted,
                uncheckedTrackColor = Night.plum,
                uncheckedBorderColor = Night.outline
            )
        )
    }
    // With sync off, the status line, error and Sync now button are not drawn at all.
    if (!sync.enabled) return
    val lastSync = sync.lastSyncAt
    // running wins over everything else. Otherwise a summary is shown, with "book" singular only
    // for exactly one match: 1 gives "1 book matched", 0 or 3 give "books".
    Text(
        when {
            sync.running -> "Syncing…"
            lastSync == null -> "Not synced yet"
            else -> "Last sync ${relativeTime(lastSync)} · ${sync.matched} " +
                "${if (sync.matched == 1) "book" else "books"} matched, " +
                "${sync.notInLibrary} not in your library"
        },
        color = Night.text,
        style = MaterialTheme.typography.bodyMedium
    )
    sync.error?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium, color = Night.error)
    }
    // Disabled while sync.running, so a manual sync cannot start on top of a running one.
    PillOutlinedButton(
        if (sync.running) "Syncing…" else "Sync now",
        Modifier.fillMaxWidth(),
        enabled = !sync.running
    ) { scope.launch { syncHardcover(app) } }
}

/** Which formats add up to the count shown on home, and whether a title counts once. */
@Composable
fun CountOnHomePanel(
    items: List<ShelfItem>,
    counted: Set<Medium>,
    titleOnce: Boolean,
    onChange: (Set<Medium>, Boolean) -> Unit
) {
    // Recomputes count from the same items, counted and titleOnce it shows, so the per-format
    // numbers and the total always match the checkboxes.
    Panel(padding = 0.dp) {
        val count = homeCount(items, counted, titleOnce)
        Text("Count on home", style = MaterialTheme.typography.titleMedium)
        Text(
            "Which formats add up to the big number.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // One row per Medium entry in declaration order. A row's checkbox and its tap both follow
        // whether that medium is in counted.
        Medium.entries.forEach { medium ->
            val checked = medium in counted
            // The last checked format can't be unchecked.
            val lastOne = checked && counted.size == 1
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
                        enabled = !lastOne,
                        role = Role.Checkbox
                    ) {
                        // Builds a new set rather than changing counted: minus the medium when it
                        // was checked, plus it when it was not. titleOnce is passed through
                        // unchanged.
                        onChange(if (checked) counted - medium else counted + medium, titleOnce)
                    }
            ) {
                // The checkbox has no handler and only mirrors the row, so the row's clickable is
                // the only way to change it.
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    enabled = !lastOne,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Night.candle,
                        uncheckedColor = Night.outline,
                        checkmarkColor = Night.ink,
                        disabledCheckedColor = Night.candle.copy(alpha = 0.6f)
                    )
                )
                Text(
                    medium.label(),
                    color = Night.text,
                    modifier = Modifier.padding(start = 12.dp).weight(1f)
                )
                // getValue throws for a missing key, so homeCount must return a count for every
                // Medium, including those that are not checked.
                Text(count.copies.getValue(medium).toString(), color = Night.muted)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(top = 4.dp)
                    .clickable(role = Role.Switch) { onChange(counted, !titleOnce) }
        ) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Count a title once", color = Night.text)
                Text(
                    "Paper plus ebook of the same book adds 1, not 2.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.muted
                )
            }
            Switch(
                checked = titleOnce,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Night.ink,
                    checkedTrackColor = Night.candle,
                    uncheckedThumbColor = Night.muted,
                    uncheckedTrackColor = Night.plum,
                    uncheckedBorderColor = Night.outline
                )
            )
        }
        Text(
            buildAnnotatedString {
                append("Home will show ")
                withStyle(
                    SpanStyle(
                        color = Night.starlight,
                        fontWeight = FontWeight.SemiBold
                    )
                ) { append("${count.total} ${if (count.total == 1) "book" else "books"}") }
                // The "… only" suffix is added only when some format is unchecked. It lists the
                // checked formats in Medium.entries order, joined with " and ", using their
                // lowercase labels with count = 2.
                if (counted != Medium.entries.toSet()) {
                    append(": ${Medium.entries.filter { it in counted }.joinToString(" and ") { it.label(lowercase = true, count = 2) }} only")
                }
                append(".")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = Night.text,
            modifier = Modifier.padding(top = 12.dp)
        )
        Text(
            "Stored on this phone only. At least one format stays checked.",
            style = MaterialTheme.typography.bodySmall,
            color = Night.muted,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
