package nl.zalvoto.spinebound.shared

/** What a Goodreads reading resolves to at one book. */
sealed interface GoodreadsAction {
    /** Readings to apply: earlier ones, an optional main one and an optional rating event. */
    data class Apply(
        val earlier: List<PlannedReading>,
        val main: PlannedReading? = null,
        val rate: ReadingEvent? = null,
    ) : GoodreadsAction

    /** The Goodreads reading conflicts with what is already known. */
    data class Conflict(
        val goodreads: PlannedReading,
    ) : GoodreadsAction

    /** Already recorded — nothing to add. */
    data object Already : GoodreadsAction
}

/** Statussen waarmee een lezing nog niet is afgesloten. */
private val NOT_FINISHED = setOf(ReadingStatus.WANT, ReadingStatus.READING, ReadingStatus.PAUSED)

/**
 * Wat er met de geplande lezingen van een geïmporteerde regel moet gebeuren.
 *
 * Opnieuw importeren is een niets-doen: alleen de *nieuwe* lezingen en een ontbrekend cijfer
 * komen erbij. Wat er al stond, wordt niet stilletjes overgeschreven — dan volgt een conflict.
 */
fun goodreadsAction(existing: List<ReadingEvent>, planned: List<PlannedReading>): GoodreadsAction {
    // An unknown shelf plans nothing, which counts as already imported.
    val last = planned.lastOrNull() ?: return GoodreadsAction.Already
    val current = currentReading(existing)
    return when (last.status) {
        ReadingStatus.READ -> {
            // Een bekende lezing: dezelfde einddatum, of bij een ongedateerde regel elke gelezen keer.
            val knownLast = existing.firstOrNull {
                // An undated row matches any stored READ, so re-importing it adds nothing new.
                it.status == ReadingStatus.READ && (last.endedAt == null || it.endedAt == last.endedAt)
            }
            val knownSoFar = existing.count { it.status == ReadingStatus.READ }
            // Counts every planned reading, the dated last one included. Example: Read Count 3
            // with one READ already stored gives 3 - 1 = 2, so two undated earlier reads are
            // added. With three stored it gives 0 and nothing is added.
            val missing = planned.size - knownSoFar
            when {
                knownLast != null -> {
                    val rated = if (knownLast.ratingQuarters == null && last.ratingQuarters != null)
                        // Only fills in a missing rating. A stored rating is never replaced.
                        knownLast.copy(ratingQuarters = last.ratingQuarters) else null
                    // De eerdere lezingen die nog ontbreken.
                    val extra = planned.dropLast(1).take(missing.coerceAtLeast(0))
                    when {
                        extra.isEmpty() && rated == null -> GoodreadsAction.Already
                        else -> GoodreadsAction.Apply(extra, rate = rated)
                    }
                }
                // An open reading that is already finished, or any stored READ with a different
                // date, is not overwritten. The user has to decide.
                current != null && (existing.any { it.status == ReadingStatus.READ } || current.status !in NOT_FINISHED) ->
                    GoodreadsAction.Conflict(last)
                else -> GoodreadsAction.Apply(planned.dropLast(1), main = last)
            }
        }
        // Alleen als er nog niets of alleen `want` staat, begint het lezen.
        ReadingStatus.READING ->
            if (current == null || current.status == ReadingStatus.WANT) GoodreadsAction.Apply(emptyList(), last)
            else GoodreadsAction.Already
        // De overige plankjes komen er alleen bij een boek zonder vastleggingen.
        else -> if (existing.isEmpty()) GoodreadsAction.Apply(emptyList(), last) else GoodreadsAction.Already
    }
}
