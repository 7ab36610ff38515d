package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import nl.zalvoto.spinebound.shared.BookFilter

/**
 * Draws one removable chip for a tag id. tagNames maps ids to display names, and the id is kept in
 * the action.
 */
internal class TagChip(
	private val items: List<String>,
	private val tagNames: Map<String, String>,
	private val onChange: (BookFilter) -> Unit,
	private val filter: BookFilter,
) : Function4<LazyItemScope?, Int, Composer, Int, Unit> {
    override fun invoke(
    	scope: LazyItemScope?,
    	index: Int,
    	composer: Composer,
    	changed: Int
	) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record which arguments changed so an unchanged item can be skipped
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when dirty masked by 0x93 equals 0x92.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                	802480018,
					dirty,
					-1,
					"androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
				)
            }
            val tid = this.items[index]
            composer.startReplaceGroup(-1677264164)
            val rememberedTagName = this.tagNames[tid]
            // An id missing from tagNames shows as "#?  ✕" instead of failing. A name "x" gives
            // "#x  ✕".
            val text = "#${rememberedTagName ?: "?"}  \u2715"
            val currentFilter = this.filter
            val invalid = composer.changed(onChange) or
                composer.changedInstance(currentFilter) or
                // The tag id is compared by equality, so an equal id keeps the cached action. The
                // action is rebuilt when the callback changes or the filter is another instance.
                composer.changed(tid)
            var remembered = composer.rememberedValue()
            // Empty means this slot has no action yet.
            if (invalid || remembered === Composer.Companion.Empty) {
                remembered = TagChipAction(
                	onChange = onChange,
					filter = currentFilter,
					tid = tid,
				)
                composer.updateRememberedValue(remembered)
            }
            BookChip(
            	text,
				true,
				remembered as Function0<Unit>,
				composer,
				48,
			)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
