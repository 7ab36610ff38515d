package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Work

private fun LinkBook_lambda1(state: MutableState<Boolean>): Boolean = state.value

private fun LinkBook_lambda2(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

private fun LinkBook_lambda4(state: MutableState<Boolean>): Boolean = state.value

private fun LinkBook_lambda5(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}

private fun LinkBook_lambda11_0(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    app: SpineboundApp,
    work: Work,
    link: AddState.Link,
    function: (String) -> Unit,
    state1: MutableState<Boolean>,
) {
    // The flag is set to true before the coroutine is launched, so it already holds true when the
    // launched work starts.
    LinkBook_lambda5(state, true)
    scope.launch { LinkBook6_1_1(app, work, link, function, state1) }
}

/**
 * Shows the matching wish, if any, with actions to mark it bought, open the wishlist or dismiss.
 */
@Composable
private fun WishedNotice(
    app: SpineboundApp,
    s: String,
    onBought: (String) -> Unit,
    onOpenWishlist: () -> Unit,
    onDismiss: () -> Unit,
) {
    val wishes by app.library.wishes.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // Before the wishes flow emits, the list is the empty initial value, so no wish matches and
    // the cover row stays hidden. It also stays hidden when no wish has this id.
    val wish = wishes.find { it.item.id == s }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("You wished for this", color = Night.starlight, style = MaterialTheme.typography.titleMedium)
        if (wish != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Cover(
                    wish.work.coverUrl,
                    wish.work.title,
                    wish.work.authors.joinToString(),
                    56.dp,
                    84.dp,
                    wish.work.coverHash,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(wish.work.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Wanted by ${wish.wantedBy.joinToString { it.name }}",
                        color = Night.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        ActionRow {
            PillButton("Mark as bought", Modifier.weight(1f), wish != null) {
                // The scope is tied to this composable, so leaving the screen cancels the job.
                // onBought runs only after markWishBought returns. If that call throws or is
                // cancelled, onBought is never called.
                scope.launch {
                    app.library.markWishBought(s)
                    onBought(s)
                }
            }
            PillOutlinedButton("Open wishlist", Modifier.weight(1f), onClick = onOpenWishlist)
        }
        TextButton(onDismiss) { Text("Not this one") }
    }
}
