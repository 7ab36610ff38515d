package nl.zalvoto.spinebound

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.Optional
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.update.UpdateDialog

class MainActivity : ComponentActivity() {

    override fun onStart() {
        super.onStart()
        val app = application as SpineboundApp
        // In safe mode nothing syncs.
        if (app.safeMode.value) return
        app.sync.syncOnResume()
        app.hardcoverSync.launch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as SpineboundApp
        // Before claiming to be the one that works, retire anyone who was.
        app.mainActivity?.takeIf {
            // Only a predecessor that is still running gets retired; one already finishing,
            // destroyed, or being recreated for a configuration change is left to end on its own.
            !it.isFinishing && !it.isDestroyed && !it.isChangingConfigurations
        }?.retire()
        app.mainActivity = this
        // Unlike shared text and invitations, a shared stream is picked up again on every
        // creation, including a saved-state recreation.
        receiveBackup(intent)
        // A saved-state recreation isn't a fresh share or invitation. New
        // intents still arrive through onNewIntent.
        if (savedInstanceState == null) {
            receiveSharedText(intent)
            receiveInvite(intent)
        }
        setContent {
            SpineboundTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Box(modifier = Modifier.safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
                        if (app.safeMode.collectAsState().value) {
                            SafeModeScreen(app)
                        } else {
                            Root(app)
                        }
                    }
                    // Keyed on Unit, this runs once each time this activity sets its content, not
                    // on every recomposition.
                    LaunchedEffect(Unit) { app.updates.showPending() }
                    UpdateDialog(app.updates)
                    UpdateRequiredDialog(app)
                    RestoreHost(app)
                    JoinHost(app)
                }
            }
        }
    }

    /** Stop being serviced and leave the recents, for whoever replaced this one. */
    private fun retire() {
        // Emptying the composition first stops this instance from drawing or showing dialogs from
        // app state while it finishes.
        setContent { }
        finishAndRemoveTask()
    }

    override fun onDestroy() {
        // Only the activity currently on the seat vacates it: a retired one is
        // already forgotten, and clearing the seat would drop its successor.
        val app = application as SpineboundApp
        if (app.mainActivity === this) app.mainActivity = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveBackup(intent)
        receiveSharedText(intent)
        receiveInvite(intent)
    }

    /** A spinebound:// link: the Hardcover callback, or an invitation for the sync flow to join from. */
    private fun receiveInvite(intent: Intent?) {
        // Only VIEW intents with the spinebound scheme count. Host "hardcover" feeds the Hardcover
        // callback, and any other host goes to the sync join flow.
        if (intent?.action != Intent.ACTION_VIEW || intent?.data?.scheme != "spinebound") return
        val app = application as SpineboundApp
        if (intent?.data?.host == "hardcover") {
            app.hardcoverCallback.value = intent?.dataString
            return
        }
        app.sync.joinRequest.value = intent?.dataString
    }

    /** Hand shared text over to the app; an invitation goes to the sync flow instead. */
    private fun receiveSharedText(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND || intent?.type != "text/plain") return
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() } ?: return
        // When the sender names what it shares and the text doesn't already
        // contain that name, the name leads and the text follows.
        val subject = intent?.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent?.getStringExtra(Intent.EXTRA_TITLE)
        val named = subject?.trim().orEmpty()
        // For example, subject "Dune" with text "worth reading" becomes "Dune worth reading", but
        // text "Dune by Herbert" stays as it is.
        val shared = if (named.isNotEmpty() && named !in text) "$named $text" else text
        val app = application as SpineboundApp
        // A join link anywhere in the combined text sends all of it to the sync flow, even with a
        // subject in front.
        if (shared.contains("spinebound://join")) {
            app.sync.joinRequest.value = shared
        } else {
            app.sharedText.value = shared
        }
    }

    /** Notice a file that was shared into the app, and remember it for the backup restore. */
    private fun receiveBackup(intent: Intent?) {
        // A SEND without EXTRA_STREAM leaves the backup alone. A SEND carrying both a stream and
        // text feeds both this and receiveSharedText.
        if (intent?.action != Intent.ACTION_SEND) return
        // The typed lookup exists from API 33 on; older releases only offer the deprecated untyped
        // one.
        val uri = if (Build.VERSION.SDK_INT >= 33) {
            intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        } ?: return
        (application as SpineboundApp).backup.incoming.value = uri
    }

    /** Scan one ISBN; [onIsbn] gets the raw barcode, [onUnavailable] explains why not. */
    fun scanIsbn(onIsbn: (String) -> Unit, onUnavailable: (String) -> Unit) =
        scan(Barcode.FORMAT_EAN_13, onIsbn, onUnavailable)

    /** Scan a QR code; [onText] gets its raw text, [onUnavailable] explains why not. */
    fun scanQr(onText: (String) -> Unit, onUnavailable: (String) -> Unit) =
        scan(Barcode.FORMAT_QR_CODE, onText, onUnavailable)

    private fun scan(
        format: Int,
        onValue: (String) -> Unit,
        onUnavailable: (String) -> Unit,
    ) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(format)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(this, options).startScan()
            .addOnSuccessListener { barcode -> onValue(barcode.rawValue.orEmpty()) }
            .addOnFailureListener { error ->
                // An unavailable scanner is one Google Play services is still
                // downloading; the user is told to type instead.
                val downloading = (error as? MlKitException)?.errorCode ==
                    MlKitException.UNAVAILABLE
                onUnavailable(
                    if (downloading) {
                        "The scanner is still being downloaded by Google Play services. Type it in for now."
                    } else {
                        "The scanner couldn't start. Type it in instead."
                    },
                )
            }
    }
}

/**
 * Root switches between the first-run setup (creating the first member) and the main app.
 * Member color is picked from a fixed palette.
 */
@Composable
fun Root(app: SpineboundApp) {
    // Optional keeps "no member yet" (empty) distinct from the initial null that means "not
    // loaded". remember keeps the mapped flow from being rebuilt on every recomposition.
    val member by remember { app.library.localMember.map { Optional.ofNullable(it) } }
        .collectAsState(initial = null)
    // null = the library data hasn't arrived yet; render nothing rather than flashing setup.
    val current = member ?: return
    if (current.isEmpty) SetupScreen(app) else Navigation(app, current.get())
}

@Composable
private fun SetupScreen(app: SpineboundApp) {
    // rememberSaveable keeps the typed name and picked colour across configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    // Defaults to the first palette entry, so a colour is always picked.
    var color by rememberSaveable { mutableStateOf(readerColors.first()) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Welcome to Spinebound", style = MaterialTheme.typography.headlineMedium)
        Text("Who's reading on this phone? Your name and colour mark the books you own and read.",
            color = Night.muted)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(),
            label = { Text("Your name") }, singleLine = true)
        Text("Reader colour", style = MaterialTheme.typography.labelMedium, color = Night.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            readerColors.forEach { hex ->
                val picked = hex == color
                // Modifier order draws a ring: the border sits on the outer 44dp circle, then 6dp
                // of padding leaves a gap before the inner clipped colour fill. Reordering merges
                // ring and fill.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .border(if (picked) 3.dp else 1.dp,
                            if (picked) Night.text else Night.outline, CircleShape)
                        .padding(6.dp)
                        .clip(CircleShape)
                        .background(parseColor(hex))
                        .semantics {
                            contentDescription = "Colour $hex"
                            selected = picked
                        }
                        .clickable(role = Role.RadioButton) { color = hex })
            }
        }
        // Disabled while the name is blank or whitespace. createMember suspends, so it runs in the
        // composition's scope; the new reader is then claimed as this phone's own.
        PillButton("Start my shelf", Modifier.fillMaxWidth(), enabled = name.isNotBlank()) {
            scope.launch { claimMember(app, app.library.createMember(name, color).id) }
        }
        // First run can also restore a backup.
        PillOutlinedButton("Restore a backup", Modifier.fillMaxWidth(), onClick = rememberRestorePicker(app))
        // Or join a shared library instead of creating a fresh one.
        PillOutlinedButton("Join a shared library", Modifier.fillMaxWidth(),
            onClick = { app.sync.joinRequest.value = "" })
    }
}
