package nl.zalvoto.spinebound.shared

/**
 * Builds manual-source book data from a bookshelf row. Each series hint is a pair, and only its
 * second element is kept here; the first element is dropped, while importReport uses it as the
 * source label.
 */
fun BookshelfRow.asBook(): BookData {
    val authors = authors
    // A missing ISBN stays null and is never passed to Isbn.parse.
    val isbn = isbn?.let { Isbn.parse(it) }
    val seriesHints = seriesHints.map { it.second }

    // Keep the first occurrence of each case-insensitive series name.
    val seriesHintsDeduped = seriesHints
        .distinctBy { it.name.lowercase() }

    return BookData(
        title = cleanTitle,
        authors = authors,
        isbn = isbn,
        series = seriesHintsDeduped,
        source = LookupSource.MANUAL,
    )
}

/**
 * Missing decisions are gathered into the plan rather than thrown, but requireNotNull throws when
 * a chosen decision lacks its member id or status.
 */
fun planCommit(
    row: ImportRow,
    decisions: ImportDecisions,
    members: List<Member>,
): CommitPlan {
    val raw = row.raw
    val unresolved = mutableSetOf<MissingDecision>()
    val unmatchedTagNames = mutableListOf<String>()
    val derivedOwners = mutableSetOf<String>()
    val plainTags = mutableListOf<String>()
    val readings = mutableListOf<PlannedReading>()

    // Any of the read flag, a rating, a start date or an end date makes the row need a read-flag
    // decision.
    if (raw.read || raw.ratingQuarters != null || raw.startedAt != null || raw.endedAt != null) {
        when (decisions.readFlag) {
            ReadFlagChoice.UNDECIDED -> unresolved += MissingDecision.READ_FLAG
            ReadFlagChoice.IGNORE -> Unit
            ReadFlagChoice.MEMBER -> {
                // Only a start date with no read flag, rating or end date gives READING. For
                // example, startedAt set and everything else null gives READING, while
                // ratingQuarters 12 alone gives READ.
                val markSomeoneAsReader = raw.read || raw.ratingQuarters != null || raw.endedAt != null
                readings += PlannedReading(
                    memberId = requireNotNull(decisions.readFlagMemberId),
                    status = if (markSomeoneAsReader) ReadingStatus.READ else ReadingStatus.READING,
                    startedAt = raw.startedAt,
                    endedAt = raw.endedAt,
                    ratingQuarters = raw.ratingQuarters,
                )
            }
        }
    }

    for (tag in raw.tags) {
        // Decisions are looked up by the exact tag string.
        var decision = decisions.tags[tag]
        // Unless the tag is already decided as an owner tag, a tag matching a member's name marks that member as owner.
        if (decision?.meaning != TagMeaning.OWNER) {
            // The first matching member wins, so tag "anna" matches member "Anna". The owner
            // decision built here applies to this row only and is not stored back into decisions.
            val member = members.firstOrNull { it.name.equals(tag, ignoreCase = true) }
            if (member != null) {
                decision = ImportTag(
                    runId = row.runId,
                    tag = tag,
                    meaning = TagMeaning.OWNER,
                    memberId = member.id,
                )
            }
        }
        when {
            // Each undecided tag is listed, and one or more of them add a single TAG entry to the
            // missing set below.
            decision == null -> unmatchedTagNames += tag
            // Owners are a set, so two tags naming the same member count as one owner.
            decision.meaning == TagMeaning.OWNER -> derivedOwners += requireNotNull(decision.memberId)
            // Readings from status tags carry no dates or rating, unlike the one built from the
            // read flag above.
            decision.meaning == TagMeaning.READING_STATUS -> readings += PlannedReading(
                memberId = requireNotNull(decision.memberId),
                status = requireNotNull(decision.status),
            )

            decision.meaning == TagMeaning.PLAIN_TAG -> plainTags += tag
            else -> Unit
        }
    }

    if (unmatchedTagNames.isNotEmpty()) {
        unresolved += MissingDecision.TAG
    }

    // Non-null ownerIds replace tag-derived owners entirely. An empty ownerIds list therefore
    // gives no owners and marks OWNER missing, even when tags named members.
    val owners = row.ownerIds?.toSet() ?: derivedOwners
    if (owners.isEmpty()) {
        unresolved += MissingDecision.OWNER
    }

    val status = when {
        raw.removed -> CopyStatus.REMOVED
        else -> CopyStatus.OWNED
    }

    // The currency is set to "EUR" only when a price is present, and is otherwise null.
    return CommitPlan(
        owners = owners,
        readings = readings,
        copyStatus = status,
        purchasedFrom = raw.purchasedFrom,
        purchasePriceCents = raw.purchasePriceCents,
        purchaseCurrency = raw.purchasePriceCents?.let { "EUR" },
        purchasedAt = raw.purchasedAt,
        notes = raw.notes,
        plainTags = plainTags,
        missing = unresolved,
        undecidedTags = unmatchedTagNames,
    )
}

fun importReport(
    rows: List<ImportRow>,
    existing: List<Series>,
    existingAuthors: Map<String, Collection<String>>,
    members: List<Member>,
): ImportReport {
    // One normaliser resolves every row, so its changed list, read after the loop, reflects all
    // resolutions.
    val normaliser = SeriesNormaliser(existing, existingAuthors)
    // Maps each canonical series id to counts of "name (source)" labels. The sibling map below
    // holds the distinct import keys per series id, which gives the books count.
    val sourceNamesByResultId = mutableMapOf<String, MutableMap<String, Int>>()
    val rowsBySeriesId = mutableMapOf<String, MutableSet<String>>()
    rows.forEach { row ->
        val match = row.match ?: return@forEach
        val result = match.chosen ?: return@forEach
        val authors = result.authors
        val parsedHints = result.series
        val csvHints = row.raw.seriesHints
        val bookOnlyInCsv = MatchIssue.SERIES_ONLY_IN_CSV in match.issues
        parsedHints.forEach { parsedHint ->
            val canonicalSeries = normaliser.resolve(parsedHint, authors)
            rowsBySeriesId.getOrPut(canonicalSeries.id) { mutableSetOf() } += row.importKey
            // Parsed hints are labelled "source" unless the series came only from the CSV. In that
            // case the label is the CSV pair whose hint equals the parsed hint, or "CSV" when no
            // pair equals it.
            val source = if (!bookOnlyInCsv) {
                "source"
            } else {
                csvHints.find { it.second == parsedHint }?.first ?: "CSV"
            }
            sourceNamesByResultId
                .getOrPut(canonicalSeries.id) { mutableMapOf() }
                .merge("${parsedHint.name} ($source)", 1, Int::plus)
        }
        // CSV hints are added as extra labels only when sameSeries pairs them with a parsed hint.
        // Unpaired CSV hints add no label.
        if (!bookOnlyInCsv) {
            csvHints.forEach { (source, csvHint) ->
                val parsedHint = sameSeries(parsedHints, csvHint) ?: return@forEach
                val canonicalSeries = normaliser.resolve(parsedHint, authors)
                sourceNamesByResultId
                    .getOrPut(canonicalSeries.id) { mutableMapOf() }
                    .merge("${csvHint.name} ($source)", 1, Int::plus)
            }
        }
    }
    // Changed series override existing ones that have the same id.
    val changedSeries = (existing.associateBy { it.id } + normaliser.changed.associateBy { it.id })
    val tags = rows.flatMap { it.raw.tags }.groupingBy { it }.eachCount()
    val knownMemberNames = members.map { it.name.lowercase() }.toSet()
    // A tag counts as a member name when it equals one ignoring case.
    fun namesReader(name: String) = name.lowercase() in knownMemberNames
    val confidences = rows.mapNotNull(ImportRow::confidence).groupingBy { it }.eachCount()
    // Issues are tallied only over rows still needing review or unmatched.
    val unfinishedRows = rows.filter {
        it.status == ImportRowStatus.NEEDS_REVIEW || it.status == ImportRowStatus.UNMATCHED
    }
    val issues = unfinishedRows
        .flatMap { row -> row.match?.issues.orEmpty() }
        .groupingBy { it }
        .eachCount()
    return ImportReport(
        total = rows.size,
        byStatus = rows.groupingBy(ImportRow::status).eachCount(),
        byConfidence = confidences,
        byIssue = issues,
        series = sourceNamesByResultId.keys
            .mapNotNull { seriesId -> changedSeries[seriesId] }
            .map { series ->
                SeriesMerge(
                    series = series.name,
                    hardcoverId = series.hardcoverSeriesId,
                    parent = series.parentSeriesId
                        ?.let { parentId -> changedSeries[parentId]?.name },
                    books = rowsBySeriesId[series.id]?.size ?: 0,
                    names = sourceNamesByResultId.getValue(series.id),
                )
            }
            .sortedByDescending(SeriesMerge::books),
        tags = tags,
        unmappedTags = tags.keys
            .filterNotTo(mutableSetOf(), ::namesReader)
            .toSet(),
        withoutOwnerTag = rows.count { row ->
            row.raw.tags.none(::namesReader)
        },
        withReadFlag = rows.count { it.raw.read },
        withRating = rows.count { it.raw.ratingQuarters != null },
        removed = rows.count { it.raw.removed },
        withPurchase = rows.count {
            // A row counts once if any single purchase field is present.
            it.raw.purchasedFrom != null ||
                it.raw.purchasePriceCents != null ||
                it.raw.purchasedAt != null
        },
        withNotes = rows.count { it.raw.notes != null },
        withLoan = rows.count { it.raw.hasLoan },
    )
}
