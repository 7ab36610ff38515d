package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed texts used by the book screen's buttons, dialogs and menus.
internal object ComposableSingletonsBookScreenKt {
  /**
   * Each label is built once in this object and reused on every recomposition. RowScope entries
   * fit Row-based content slots such as Material3 buttons; the rest take no receiver.
   */
  internal val lambda_n385059225: @Composable RowScope.() -> Unit = {
    Text("Clear", color = Night.error)
  }

  internal val lambda_2017223461: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Night.muted)
  }

  /**
   * Title and body of the clear-status confirmation. The body wording must match what clearing
   * actually removes.
   */
  internal val lambda_n1284999552: @Composable () -> Unit = {
    Text("Clear the status?")
  }

  internal val lambda_n83858209: @Composable () -> Unit = {
    Text("This read and its start date are removed. Finished reads stay.")
  }

  internal val lambda_n1341446969: @Composable () -> Unit = {
    Text("Edit book details")
  }

  internal val lambda_956241278: @Composable () -> Unit = {
    Text("Find cover…")
  }

  internal val lambda_1707551295: @Composable () -> Unit = {
    Text("Cover of this copy…")
  }

  internal val lambda_n1836105984: @Composable () -> Unit = {
    Text("Genres, tags & collections")
  }

  internal val lambda_n1084795967: @Composable () -> Unit = {
    Text("Add to collection")
  }

  internal val lambda_n333485950: @Composable () -> Unit = {
    Text("Series")
  }

  internal val lambda_n465663070: @Composable () -> Unit = {
    Text("Merge with…")
  }

  internal val lambda_770978201: @Composable () -> Unit = {
    Text("Format…")
  }

  internal val lambda_1522288218: @Composable () -> Unit = {
    Text("Add another copy")
  }

  internal val lambda_n2021369061: @Composable () -> Unit = {
    Text("Set a shelf")
  }

  internal val lambda_1923966519: @Composable () -> Unit = {
    Text("Lend it out")
  }

  internal val lambda_1753141678: @Composable () -> Unit = {
    Text("Split box set…")
  }

  internal val lambda_n518749027: @Composable () -> Unit = {
    Text("Add to box…")
  }

  internal val lambda_232560990: @Composable () -> Unit = {
    Text("Remove from box")
  }

  /**
   * The same label also exists as a RowScope value below. Change both together so the menu and the
   * button read alike.
   */
  internal val lambda_983871007: @Composable () -> Unit = {
    Text("Remove from library…", color = Night.error)
  }

  internal val lambda_1409904974: @Composable () -> Unit = {
    Text("ISBN")
  }

  internal val lambda_n1595277901: @Composable RowScope.() -> Unit = {
    Text("Edit genres, tags & collections", color = Night.candle)
  }

  /**
   * This is the only label here that sets Type.action; the others use the default text style.
   */
  internal val lambda_n599344355: @Composable RowScope.() -> Unit = {
    Text("Show on bookcase", color = Night.candle,
        style = Type.action)
  }

  internal val lambda_n1878951092: @Composable RowScope.() -> Unit = {
    Text("Remove from library…", color = Night.error)
  }

  internal val lambda_649574774: @Composable RowScope.() -> Unit = {
    Text("Read again", color = Night.candle)
  }

  internal val lambda_n18747987: @Composable RowScope.() -> Unit = {
    Text("No status", color = Night.candle)
  }

  internal val lambda_2120091886: @Composable RowScope.() -> Unit = {
    Text("Rate", color = Night.candle)
  }

  internal val lambda_n1567266633: @Composable RowScope.() -> Unit = {
    Text("Add a past read", color = Night.candle)
  }
}
