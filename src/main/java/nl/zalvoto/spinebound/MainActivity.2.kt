package nl.zalvoto.spinebound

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import java.util.Optional

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import nl.zalvoto.spinebound.shared.Member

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
