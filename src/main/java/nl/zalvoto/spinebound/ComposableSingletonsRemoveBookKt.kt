package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label captures nothing, so one shared instance per val serves every recomposition.
 */
internal object ComposableSingletonsRemoveBookKt {
  internal val lambda2138711302: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel", color = Night.muted)
  }

  internal val lambda1017117033: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel", color = Night.muted)
  }

  /**
   * Destructive actions use Night.error; Archive and Restore use Night.candle.
   */
  internal val lambda728297643: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete", color = Night.error)
  }

  internal val lambdaNeg1475080193: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete permanently…", color = Night.error)
  }

  internal val lambda1775244804: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Archive", color = Night.candle)
  }

  internal val lambdaNeg897240074: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete permanently", color = Night.error)
  }

  internal val lambda901730317: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Restore", color = Night.candle)
  }

  /**
   * No RowScope receiver, so this fits slots that take a plain composable.
   */
  internal val lambdaNeg1440113380: @Composable () -> Unit = @Composable {
    Text(text = "Note (optional)")
  }
}
