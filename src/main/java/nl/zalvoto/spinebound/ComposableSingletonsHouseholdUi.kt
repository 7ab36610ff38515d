package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the composable lambdas of the household screens that have no captured
 * state, so they are created exactly once rather than allocated on every
 * composition.
 */
object `ComposableSingletons$HouseholdUiKt` {
  /**
   * The RowScope receiver fits the content slot of Material3 buttons. The receiver-less lambdas
   * further down fit title and label slots, which is why the same text can appear under both
   * shapes.
   */
  internal val `lambda$2115270110`: @Composable RowScope.() -> Unit = {
    Text("How sharing works")
  }

  internal val `lambda$1357165712`: @Composable RowScope.() -> Unit = {
    Text("Change", color = Night.candle)
  }

  internal val `lambda$-502795`: @Composable RowScope.() -> Unit = {
    Text("How sharing works")
  }

  internal val `lambda$1498070485`: @Composable RowScope.() -> Unit = {
    Text("Got it")
  }

  internal val `lambda$-785914258`: @Composable () -> Unit = {
    Text("How sharing works")
  }

  /** Scrollable bullet list of the sharing rules. */
  internal val `lambda$-550236083`: @Composable () -> Unit = {
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Rules are shown in the order of HOW_SHARING_WORKS, one Text each. An empty list leaves an
      // empty scrollable column.
      for (line in HOW_SHARING_WORKS) {
        // The bullet character and two spaces are added here, so the entries in HOW_SHARING_WORKS
        // hold only the bare sentence.
        Text("\u2022  " + line, color = Night.text)
      }
    }
  }

  /**
   * The ellipsis marks a button that leads to a further confirmation rather than acting at once,
   * like "Share…" below.
   */
  internal val `lambda$-470586766`: @Composable RowScope.() -> Unit = {
    Text("Delete\u2026", color = Night.error)
  }

  internal val `lambda$-1156220261`: @Composable RowScope.() -> Unit = {
    Text("Leave", color = Night.error)
  }

  internal val `lambda$-1683517937`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Destructive choices ("Delete…", "Leave", "Delete for everyone") use Night.error so they stand
   * apart from the neutral "Cancel" beside them.
   */
  internal val `lambda$-599679150`: @Composable RowScope.() -> Unit = {
    Text("Delete for everyone", color = Night.error)
  }

  internal val `lambda$1402207120`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-780728917`: @Composable () -> Unit = {
    Text("Delete the shared library?")
  }

  /**
   * This body goes with the "Delete the shared library?" title and the "Delete for everyone" and
   * "Cancel" buttons above.
   */
  internal val `lambda$-1927269430`: @Composable () -> Unit = {
    Text(
      "This removes the shared library and all its data from the server for everyone, and every phone and Claude key loses access. The books stay on every phone as a local library; nothing is deleted on any phone. Server backups expire within 14 days.",
      color = Night.text,
    )
  }

  internal val `lambda$-1084352067`: @Composable RowScope.() -> Unit = {
    Text("Share\u2026")
  }

  internal val `lambda$1068754751`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val `lambda$-2014431868`: @Composable () -> Unit = {
    Text("Invite someone")
  }

  internal val `lambda$711333990`: @Composable RowScope.() -> Unit = {
    Text("Create invite")
  }

  internal val `lambda$-1581747036`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$530284223`: @Composable () -> Unit = {
    Text("Who is this invite for?")
  }

  internal val `lambda$1209437446`: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val `lambda$-633038268`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$1024401119`: @Composable () -> Unit = {
    Text("Who uses this phone?")
  }

  internal val `lambda$1014643955`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$599504568`: @Composable () -> Unit = {
    Text("Name the household")
  }

  internal val `lambda$500366729`: @Composable () -> Unit = {
    Text("Household name")
  }

  internal val `lambda$616842046`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-2138499047`: @Composable () -> Unit = {
    Text("Transfer ownership")
  }

  internal val `lambda$1902952916`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val `lambda$-110386661`: @Composable () -> Unit = {
    Text("Devices")
  }

  internal val `lambda$1690252364`: @Composable RowScope.() -> Unit = {
    Text("Next")
  }

  internal val `lambda$-625885524`: @Composable RowScope.() -> Unit = {
    Text("Join")
  }

  internal val `lambda$1517419380`: @Composable () -> Unit = {
    Text("Invite code or link")
  }

  internal val `lambda$1345342449`: @Composable RowScope.() -> Unit = {
    Text("Scan QR code")
  }

  internal val `lambda$164482457`: @Composable () -> Unit = {
    Text("Your name")
  }

  internal val `lambda$-364673840`: @Composable RowScope.() -> Unit = {
    Text("Yes, that's me")
  }

  internal val `lambda$-1769865518`: @Composable RowScope.() -> Unit = {
    Text("No, someone new")
  }
}
