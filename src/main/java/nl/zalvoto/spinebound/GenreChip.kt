package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.Genre

/**
 * Draws one removable chip for the genre at a lazy-list position. Items, onChange and filter stay
 * fixed for this instance.
 */
internal class GenreChip(
	private val items: List<Genre>,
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
        // The body is skipped only when dirty masked by 0x93 equals 0x92, meaning scope and index
        // are both reported unchanged.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The index must be within items, or this throws IndexOutOfBoundsException.
            val genre = this.items[index]
            composer.startReplaceGroup(1653426763)
            val text = "${genre.label}  \u2715"
            val currentFilter = filter
            // The action is rebuilt when the callback changes, when the filter is another
            // instance, or when the genre's ordinal differs.
            val invalid = composer.changed(onChange) or
                composer.changedInstance(currentFilter) or
                composer.changed(genre.ordinal)
            var remembered = composer.rememberedValue()
            // Empty means nothing is remembered yet, so the first pass always builds the action.
            if (invalid || remembered === Composer.Companion.Empty) {
                remembered = GenreChipAction(
                	onChange = onChange,
					filter = currentFilter,
					genre = genre,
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
