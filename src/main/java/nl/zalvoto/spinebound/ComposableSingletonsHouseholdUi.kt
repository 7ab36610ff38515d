/*
 * Keeps the fixed text of the household screens as composable lambda values in one object: button
 * labels, dialog titles, field labels and two dialog bodies. Values typed RowScope.() -> Unit fit
 * the RowScope content slot of Material 3 buttons. Plain () -> Unit values fill title, text or
 * label slots. None takes a parameter, so one value can be passed from any call site. Callers only
 * choose which value to pass, and nothing here depends on the order of calls.
 */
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
   * Shows the same words as howSharingWorksLabel and howSharingWorksTitle.
   */
  internal val howSharingWorksSharedLabel: @Composable RowScope.() -> Unit = {
    Text("How sharing works")
  }

  /**
   * Tinted Night.candle, while labels without a color argument take the surrounding content
   * colour.
   */
  internal val changeNameLabel: @Composable RowScope.() -> Unit = {
    Text("Change", color = Night.candle)
  }

  internal val howSharingWorksLabel: @Composable RowScope.() -> Unit = {
    Text("How sharing works")
  }

  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("Got it")
  }

  internal val howSharingWorksTitle: @Composable () -> Unit = {
    Text("How sharing works")
  }

  /** Scrollable bullet list of the sharing rules. */
  internal val sharingRulesContent: @Composable () -> Unit = {
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Each HOW_SHARING_WORKS entry becomes one Text, 10 dp apart from the next; an empty list
      // leaves an empty column.
      for (line in HOW_SHARING_WORKS) {
        // Prefixes a bullet and two spaces, so an entry "X" renders as "•  X".
        Text("\u2022  " + line, color = Night.text)
      }
    }
  }

  internal val deleteHouseholdLabel: @Composable RowScope.() -> Unit = {
    Text("Delete\u2026", color = Night.error)
  }

  internal val leaveLabel: @Composable RowScope.() -> Unit = {
    Text("Leave", color = Night.error)
  }

  /**
   * Each dialog has its own Cancel value even where the text is the same.
   */
  internal val leaveCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Destructive choices ("Delete…", "Leave", "Delete for everyone") use Night.error so they stand
   * apart from the neutral "Cancel" beside them.
   */
  internal val deleteForEveryoneLabel: @Composable RowScope.() -> Unit = {
    Text("Delete for everyone", color = Night.error)
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Title shown with deleteHouseholdMessage and the deleteForEveryoneLabel and deleteCancelLabel
   * buttons.
   */
  internal val deleteHouseholdTitle: @Composable () -> Unit = {
    Text("Delete the shared library?")
  }

  /**
   * Body text in Night.text, the colour the sharing rules also use.
   */
  internal val deleteHouseholdMessage: @Composable () -> Unit = {
    Text(
      "This removes the shared library and all its data from the server for everyone, and every phone and Claude key loses access. The books stay on every phone as a local library; nothing is deleted on any phone. Server backups expire within 14 days.",
      color = Night.text,
    )
  }

  /**
   * Ends in an ellipsis, like the "Delete…" label.
   */
  internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text("Share\u2026")
  }

  internal val inviteDoneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val inviteTitle: @Composable () -> Unit = {
    Text("Invite someone")
  }

  internal val createInviteLabel: @Composable RowScope.() -> Unit = {
    Text("Create invite")
  }

  internal val inviteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val inviteForTitle: @Composable () -> Unit = {
    Text("Who is this invite for?")
  }

  internal val claimSaveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val claimCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val claimTitle: @Composable () -> Unit = {
    Text("Who uses this phone?")
  }

  internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val renameTitle: @Composable () -> Unit = {
    Text("Name the household")
  }

  internal val householdNameLabel: @Composable () -> Unit = {
    Text("Household name")
  }

  internal val transferCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val transferTitle: @Composable () -> Unit = {
    Text("Transfer ownership")
  }

  internal val devicesDoneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val devicesTitle: @Composable () -> Unit = {
    Text("Devices")
  }

  /**
   * "Next" and "Join" are separate labels for two steps of joining.
   */
  internal val joinNextLabel: @Composable RowScope.() -> Unit = {
    Text("Next")
  }

  internal val joinLabel: @Composable RowScope.() -> Unit = {
    Text("Join")
  }

  /**
   * The wording covers both a typed code and a pasted link; scanQrCodeLabel offers a third route.
   */
  internal val inviteCodeLabel: @Composable () -> Unit = {
    Text("Invite code or link")
  }

  internal val scanQrCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Scan QR code")
  }

  internal val yourNameLabel: @Composable () -> Unit = {
    Text("Your name")
  }

  /**
   * Paired with someoneNewLabel as the yes and no answers to one question.
   */
  internal val thatsMeLabel: @Composable RowScope.() -> Unit = {
    Text("Yes, that's me")
  }

  internal val someoneNewLabel: @Composable RowScope.() -> Unit = {
    Text("No, someone new")
  }
}
