package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function4
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Member

/**
 * Item content for the genre screen's book list: one [BookRow] per item.
 */
class GenreItemContent(private val items: List<BrowseItem>, private val me: Member, private val noSelection: Selection, private val onOpenBook: (BrowseItem) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(`$this$items`: LazyItemScope, it: Int, `$composer`: Composer, `$changed`: Int) {
    var `$changed` = `$changed`
    sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // With no state from the caller, the scope is compared with the stored value: 4 marks it
    // changed, 2 unchanged.
    if ((`$changed` and 6) == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(`$this$items`)) 4 else 2
    }
    if ((`$changed` and 48) == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(it)) 32 else 16
    }
    // Skipped only when the scope and index are both known unchanged, unless bit 1 forces a run.
    if (`$composer`.shouldExecute((`$changed` and 147) != 146, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws IndexOutOfBoundsException if the index is past the end of items.
      val item = items[it]
      `$composer`.startReplaceGroup(-1566951724)
      BookRow(item, me.id, noSelection, onOpenBook, false, false, `$composer`, 0, 48)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Unchanged inputs keep the previous row.
      `$composer`.skipToGroupEnd()
    }
  }
}
