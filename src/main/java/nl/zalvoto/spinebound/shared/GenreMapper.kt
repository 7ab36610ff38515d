package nl.zalvoto.spinebound.shared

/**
 * Maps raw subject/genre labels onto the curated [Genre] list, and derives loose string tags
 * for the long tail ("space opera", "cozy", …).
 *
 * Matching works on the *normalised* label (lower-cased, "&" spelled out, every run of
 * non-letters/digits turned into a single space, trimmed) so phrase rules match on whole words
 * only. Each phrase is stripped from the label as it matches, so a fuller label ("epic fantasy")
 * is consumed by its specific rule before a shorter one ("fantasy") can see it.
 *
 * A label containing the word "fiction" (but not "non fiction") never yields [Genre.NON_FICTION],
 * and counts as [Genre.LITERARY] when no rule matched it at all.
 *
 * Labels with zero matches that aren't plain "fiction" are returned as [GenreGuess.unmapped].
 */
object GenreMapper {

    /** One genre a label speaks for. */
    private class Hit(val genre: Genre, val label: SourceLabel)

    /**
     * The phrase must already be in normalised form. Labels are normalised before matching, so a
     * phrase with a hyphen or capitals could never match. For example, "sci-fi" must be written as
     * "sci fi". Each side needs a space or a string edge, so "sf" does not match inside "sfx".
     */
    private class Rule(phrase: String, val genres: List<Genre>, val tag: String? = null) {
        // Matches the phrase as whole words inside a normalised label.
        val regex = Regex("(^| )" + Regex.escape(phrase) + "( |$)")
    }

    /**
     * Takes an array and stores it as a list. An empty array makes a tag-only rule that adds no
     * genre.
     */
    private fun createRule(phrase: String, genres: Array<Genre>, tag: String? = null): Rule =
        Rule(phrase, genres.toList(), tag)

    // Rules are checked in list order and every match is stripped from the label, so order
    // matters: a phrase placed earlier consumes words before later rules see them. Phrases are
    // already normalised (lower-cased, punctuation→spaces).
    private val rules = listOf(
        createRule("english literature", arrayOf(Genre.LITERARY)),
        createRule("american literature", arrayOf(Genre.LITERARY)),
        createRule("literary collections", arrayOf(Genre.LITERARY)),
        createRule("teenage girls", arrayOf(Genre.YOUNG_ADULT)),
        createRule("teenage boys", arrayOf(Genre.YOUNG_ADULT)),
        createRule("teenagers", arrayOf(Genre.YOUNG_ADULT)),
        createRule("literaire thriller", arrayOf(Genre.LITERARY, Genre.THRILLER_SUSPENSE)),
        createRule("psychologische thriller", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("literaire roman", arrayOf(Genre.LITERARY)),
        createRule("literaire romans", arrayOf(Genre.LITERARY)),
        createRule("literaire fictie", arrayOf(Genre.LITERARY)),
        createRule("literaire", arrayOf(Genre.LITERARY)),
        createRule("literair", arrayOf(Genre.LITERARY)),
        createRule("literatuur", arrayOf(Genre.LITERARY)),
        createRule("algemene fictie", arrayOf(Genre.LITERARY)),
        createRule("psychologische roman", arrayOf(Genre.LITERARY)),
        createRule("psychologische romans", arrayOf(Genre.LITERARY)),
        createRule("familieroman", arrayOf(Genre.LITERARY)),
        createRule("familieromans", arrayOf(Genre.LITERARY)),
        createRule("streekroman", arrayOf(Genre.LITERARY)),
        createRule("streekromans", arrayOf(Genre.LITERARY)),
        createRule("vrouwenroman", arrayOf(Genre.LITERARY)),
        createRule("vrouwenromans", arrayOf(Genre.LITERARY)),
        createRule("historische roman", arrayOf(Genre.HISTORICAL)),
        createRule("historische romans", arrayOf(Genre.HISTORICAL)),
        createRule("historische fictie", arrayOf(Genre.HISTORICAL)),
        createRule("historisch", arrayOf(Genre.HISTORICAL)),
        createRule("feelgood", arrayOf(Genre.ROMANCE), "cozy"),
        createRule("feel good", arrayOf(Genre.ROMANCE), "cozy"),
        createRule("chicklit", arrayOf(Genre.ROMANCE)),
        createRule("chick lit", arrayOf(Genre.ROMANCE)),
        createRule("liefdesroman", arrayOf(Genre.ROMANCE)),
        createRule("liefdesromans", arrayOf(Genre.ROMANCE)),
        createRule("romantische roman", arrayOf(Genre.ROMANCE)),
        createRule("romantische romans", arrayOf(Genre.ROMANCE)),
        createRule("romantiek", arrayOf(Genre.ROMANCE)),
        createRule("romantisch", arrayOf(Genre.ROMANCE)),
        createRule("spannende boeken", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("spanning", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("spannend", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("thrillers", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("detectives", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("misdaadroman", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("misdaadromans", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("misdaad", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("politieroman", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("moordzaak", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("moord", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("sciencefiction", arrayOf(Genre.SCIENCE_FICTION)),
        createRule("griezel", arrayOf(Genre.HORROR)),
        createRule("horrorverhalen", arrayOf(Genre.HORROR)),
        createRule("gruwel", arrayOf(Genre.HORROR)),
        createRule("jeugdboeken", arrayOf(Genre.CHILDRENS)),
        createRule("jeugdliteratuur", arrayOf(Genre.CHILDRENS)),
        createRule("kinderboeken", arrayOf(Genre.CHILDRENS)),
        createRule("kinderen", arrayOf(Genre.CHILDRENS)),
        createRule("prentenboeken", arrayOf(Genre.CHILDRENS)),
        createRule("voorleesboeken", arrayOf(Genre.CHILDRENS)),
        createRule("jeugd", arrayOf(Genre.CHILDRENS)),
        createRule("tienerboeken", arrayOf(Genre.YOUNG_ADULT)),
        createRule("tieners", arrayOf(Genre.YOUNG_ADULT)),
        createRule("adolescenten", arrayOf(Genre.YOUNG_ADULT)),
        createRule("stripverhalen", arrayOf(Genre.GRAPHIC)),
        createRule("stripverhaal", arrayOf(Genre.GRAPHIC)),
        createRule("strips", arrayOf(Genre.GRAPHIC)),
        createRule("stripboeken", arrayOf(Genre.GRAPHIC)),
        createRule("poezie", arrayOf(Genre.POETRY)),
        createRule("poëzie", arrayOf(Genre.POETRY)),
        createRule("gedichten", arrayOf(Genre.POETRY)),
        createRule("gedicht", arrayOf(Genre.POETRY)),
        createRule("humoristische roman", arrayOf(Genre.HUMOUR)),
        createRule("humoristisch", arrayOf(Genre.HUMOUR)),
        createRule("komische roman", arrayOf(Genre.HUMOUR)),
        createRule("grappig", arrayOf(Genre.HUMOUR)),
        createRule("non fictie", arrayOf(Genre.NON_FICTION)),
        createRule("nonfictie", arrayOf(Genre.NON_FICTION)),
        createRule("biografie", arrayOf(Genre.NON_FICTION)),
        createRule("biografieën", arrayOf(Genre.NON_FICTION)),
        createRule("biografieen", arrayOf(Genre.NON_FICTION)),
        createRule("autobiografie", arrayOf(Genre.NON_FICTION)),
        createRule("geschiedenis", arrayOf(Genre.NON_FICTION)),
        createRule("psychologie", arrayOf(Genre.NON_FICTION)),
        createRule("filosofie", arrayOf(Genre.NON_FICTION)),
        createRule("zelfhulp", arrayOf(Genre.NON_FICTION)),
        createRule("wetenschap", arrayOf(Genre.NON_FICTION)),
        createRule("kookboeken", arrayOf(Genre.NON_FICTION)),
        createRule("reisverhalen", arrayOf(Genre.NON_FICTION)),
        createRule("politiek", arrayOf(Genre.NON_FICTION)),
        // science fiction: specific sub-types also carry their own tag.
        createRule("science fiction", arrayOf(Genre.SCIENCE_FICTION)),
        createRule("sci fi", arrayOf(Genre.SCIENCE_FICTION)),
        createRule("scifi", arrayOf(Genre.SCIENCE_FICTION)),
        createRule("space opera", arrayOf(Genre.SCIENCE_FICTION), "space opera"),
        createRule("cyberpunk", arrayOf(Genre.SCIENCE_FICTION), "cyberpunk"),
        createRule("steampunk", arrayOf(Genre.SCIENCE_FICTION), "steampunk"),
        createRule("post apocalyptic", arrayOf(Genre.SCIENCE_FICTION), "post-apocalyptic"),
        createRule("dystopian", arrayOf(Genre.SCIENCE_FICTION), "dystopian"),
        createRule("dystopia", arrayOf(Genre.SCIENCE_FICTION), "dystopian"),
        createRule("time travel", arrayOf(Genre.SCIENCE_FICTION), "time travel"),
        createRule("sf", arrayOf(Genre.SCIENCE_FICTION)),
        // fantasy: specific sub-genres first so they match before the generic "fantasy"/"magic"
        createRule("comic fantasy", arrayOf(Genre.FANTASY, Genre.HUMOUR), "comic"),
        createRule("humorous fantasy", arrayOf(Genre.FANTASY, Genre.HUMOUR), "comic"),
        createRule("cozy fantasy", arrayOf(Genre.FANTASY), "cozy"),
        createRule("cosy fantasy", arrayOf(Genre.FANTASY), "cozy"),
        createRule("cozy mystery", arrayOf(Genre.MYSTERY_CRIME), "cozy"),
        createRule("cosy mystery", arrayOf(Genre.MYSTERY_CRIME), "cozy"),
        createRule("epic fantasy", arrayOf(Genre.FANTASY), "epic"),
        createRule("high fantasy", arrayOf(Genre.FANTASY), "epic"),
        createRule("urban fantasy", arrayOf(Genre.FANTASY), "urban"),
        createRule("grimdark", arrayOf(Genre.FANTASY), "grimdark"),
        createRule("litrpg", arrayOf(Genre.FANTASY), "LitRPG"),
        createRule("gamelit", arrayOf(Genre.FANTASY), "LitRPG"),
        createRule("fairy tales", arrayOf(Genre.FANTASY), "fairy tales"),
        createRule("dragons", arrayOf(Genre.FANTASY)),
        createRule("wizards", arrayOf(Genre.FANTASY)),
        createRule("magic", arrayOf(Genre.FANTASY)),
        createRule("fantasy", arrayOf(Genre.FANTASY)),
        // paranormal & horror
        createRule("paranormal romance", arrayOf(Genre.ROMANCE, Genre.FANTASY), "paranormal"),
        createRule("paranormal", arrayOf(Genre.FANTASY), "paranormal"),
        createRule("ghost stories", arrayOf(Genre.HORROR)),
        createRule("vampires", arrayOf(Genre.HORROR), "vampires"),
        createRule("zombies", arrayOf(Genre.HORROR)),
        createRule("horror", arrayOf(Genre.HORROR)),
        // mystery & crime; true crime counts as non-fiction
        createRule("true crime", arrayOf(Genre.NON_FICTION)),
        createRule("police procedural", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("detective", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("mystery", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("mysteries", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("crime", arrayOf(Genre.MYSTERY_CRIME)),
        createRule("murder", arrayOf(Genre.MYSTERY_CRIME)),
        // thriller & suspense
        createRule("psychological thriller", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("thrillers", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("thriller", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("suspense", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("espionage", arrayOf(Genre.THRILLER_SUSPENSE)),
        createRule("spy", arrayOf(Genre.THRILLER_SUSPENSE)),
        // romance & historical
        createRule("love stories", arrayOf(Genre.ROMANCE)),
        createRule("romantic comedy", arrayOf(Genre.ROMANCE, Genre.HUMOUR)),
        createRule("romance", arrayOf(Genre.ROMANCE)),
        createRule("romantic", arrayOf(Genre.ROMANCE)),
        createRule("historical fiction", arrayOf(Genre.HISTORICAL)),
        createRule("historical", arrayOf(Genre.HISTORICAL)),
        // literary
        createRule("literary fiction", arrayOf(Genre.LITERARY)),
        createRule("general fiction", arrayOf(Genre.LITERARY)),
        createRule("contemporary fiction", arrayOf(Genre.LITERARY)),
        createRule("fiction general", arrayOf(Genre.LITERARY)),
        createRule("classic literature", arrayOf(Genre.LITERARY), "classic"),
        createRule("classics", arrayOf(Genre.LITERARY), "classic"),
        createRule("literary", arrayOf(Genre.LITERARY)),
        // humour
        createRule("humorous", arrayOf(Genre.HUMOUR)),
        createRule("humor", arrayOf(Genre.HUMOUR)),
        createRule("humour", arrayOf(Genre.HUMOUR)),
        createRule("comedy", arrayOf(Genre.HUMOUR)),
        createRule("satire", arrayOf(Genre.HUMOUR)),
        createRule("funny", arrayOf(Genre.HUMOUR)),
        // young adult
        createRule("young adult", arrayOf(Genre.YOUNG_ADULT)),
        createRule("ya", arrayOf(Genre.YOUNG_ADULT)),
        createRule("teen", arrayOf(Genre.YOUNG_ADULT)),
        // the rest
        createRule("juvenile", arrayOf(Genre.CHILDRENS)),
        createRule("childrens", arrayOf(Genre.CHILDRENS)),
        createRule("children", arrayOf(Genre.CHILDRENS)),
        createRule("picture books", arrayOf(Genre.CHILDRENS)),
        createRule("middle grade", arrayOf(Genre.CHILDRENS)),
        createRule("graphic novels", arrayOf(Genre.GRAPHIC)),
        createRule("graphic novel", arrayOf(Genre.GRAPHIC)),
        createRule("comic books", arrayOf(Genre.GRAPHIC)),
        createRule("comics", arrayOf(Genre.GRAPHIC)),
        createRule("manga", arrayOf(Genre.GRAPHIC)),
        createRule("poetry", arrayOf(Genre.POETRY)),
        createRule("poems", arrayOf(Genre.POETRY)),
        createRule("nonfiction", arrayOf(Genre.NON_FICTION)),
        createRule("non fiction", arrayOf(Genre.NON_FICTION)),
        createRule("biography", arrayOf(Genre.NON_FICTION)),
        createRule("autobiography", arrayOf(Genre.NON_FICTION)),
        createRule("memoir", arrayOf(Genre.NON_FICTION)),
        createRule("history", arrayOf(Genre.NON_FICTION)),
        createRule("science", arrayOf(Genre.NON_FICTION)),
        createRule("self help", arrayOf(Genre.NON_FICTION)),
        createRule("philosophy", arrayOf(Genre.NON_FICTION)),
        createRule("psychology", arrayOf(Genre.NON_FICTION)),
        createRule("cooking", arrayOf(Genre.NON_FICTION)),
        createRule("travel", arrayOf(Genre.NON_FICTION)),
        createRule("essays", arrayOf(Genre.NON_FICTION)),
        createRule("business", arrayOf(Genre.NON_FICTION)),
        createRule("politics", arrayOf(Genre.NON_FICTION)),
        // tag-only: no genre, just flavour
        createRule("cozy", emptyArray(), "cozy"),
        createRule("cosy", emptyArray(), "cozy"),
        createRule("found family", emptyArray(), "found family"),
        createRule("retelling", emptyArray(), "retelling"),
        createRule("retellings", emptyArray(), "retelling"),
    )

    /**
     * This is checked on the whole normalised label, before any rule strips words. So "science
     * fiction" still counts as fiction even after its rule has consumed it.
     */
    private val fictionWord = Regex("(^| )fiction( |$)")
    /**
     * Matches both "non fiction" and "nonfiction". A label like "fiction and nonfiction" is
     * therefore not treated as fiction.
     */
    private val nonFictionWords = Regex("(^| )non ?fiction( |$)")

    /**
     * For example, "Sci-Fi & Fantasy!" becomes "sci fi and fantasy". \p{L} keeps accented letters,
     * so "biografieën" stays one word and needs its own rule next to "biografieen".
     */
    fun normalise(label: String): String =
        label.lowercase()
            .replace("&", " and ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * The summed weight of distinct labels a genre needs before it counts as confirmed by the
     * sources.
     */
    private const val THRESHOLD = 2

    /**
     * Empty labels give no genres, no tags, no unmapped entries, and confident false.
     */
    fun guess(workId: String, labels: List<SourceLabel>): GenreGuess {
        val hits = mutableListOf<Hit>()
        val tags = linkedMapOf<String, LabelSource>()
        val unmapped = mutableListOf<String>()

        for (label in labels) {
            val norm = normalise(label.label)
            val isFiction = fictionWord.containsMatchIn(norm) && !nonFictionWords.containsMatchIn(norm)

            // Each rule fires at most once per label, however often its phrase occurs. A phrase
            // repeated in the same label and already stripped by an earlier rule in the list (such
            // as the second "thrillers") never matches again.
            var cur = norm
            for (rule in rules) {
                if (rule.regex.containsMatchIn(cur)) {
                    // The match includes its bordering spaces, and replacing it with " | " keeps the
                    // remaining words apart, so they cannot join into a new phrase. For example,
                    // "epic fantasy adventure" leaves "| adventure", and later rules can still match
                    // "adventure".
                    cur = rule.regex.replace(cur, " | ").trim()
                    for (g in rule.genres) {
                        // The rule still counts as matched and its words are stripped. So a
                        // fiction label such as "fiction history" yields no genre, and because cur
                        // changed it is not reported as unmapped either.
                        if (isFiction && g == Genre.NON_FICTION) continue
                        hits.add(Hit(g, label))
                    }
                    // The first source seen for a tag is kept, and the map preserves first-seen
                    // order. A later label with the same tag does not overwrite it.
                    rule.tag?.let { tags.getOrPut(it) { label.source } }
                }
            }

            // A label no rule matched counts as literary if it says "fiction"; otherwise it is
            // reported as unmapped.
            if (cur == norm) {
                // cur only equals norm when no rule matched, because every match removes at least
                // its phrase. The raw trimmed label is reported rather than the normalised one. An
                // empty or punctuation-only label lands here as well.
                if (isFiction) hits.add(Hit(Genre.LITERARY, label)) else unmapped.add(label.label.trim())
            }
        }

        // Weigh each genre by the distinct labels behind it, not by its raw hits, and credit it to
        // the hit from the source with the lowest ordinal.
        val byGenre = hits.groupBy { it.genre }
        // A label that hits one genre through several rules, such as "epic fantasy magic", adds
        // its weight only once. Distinctness follows SourceLabel equality.
        val tallies = byGenre.map { (genre, genreHits) ->
            val distinct = genreHits.distinctBy { it.label }
            // For example, two distinct FANTASY labels of weight 1 sum to 2, which reaches
            // THRESHOLD. The credited label is the first hit with the lowest source ordinal.
            Triple(genre, distinct.sumOf { it.label.weight }, genreHits.minBy { it.label.source.ordinal }.label)
        }
            .sortedWith(compareByDescending<Triple<Genre, Int, SourceLabel>> { it.second }
                .thenBy { it.third.source.ordinal }
                .thenBy { it.first.ordinal })
        // The order is highest weight first, then the lower source ordinal, then the lower genre
        // ordinal, so equal inputs always rank the same way.
        val confirmed = tallies.filter { it.second >= THRESHOLD }
        // When nothing reaches THRESHOLD, the single best-ranked guess is still returned. If there
        // are no hits at all, the result is empty.
        val chosen = if (confirmed.isEmpty()) tallies.take(1) else confirmed
        // At most three genres are returned. The index is the rank, with 0 being the strongest.
        val genres = chosen.take(MAX_GENRES).mapIndexed { i, tally ->
            WorkGenre(workId, tally.first, tally.third.source, i, tally.third.label)
        }

        // confident is true exactly when at least one genre reached THRESHOLD, that is, when the
        // list was not filled by the single-guess fallback.
        return GenreGuess(
            genres = genres,
            tags = tags,
            unmapped = unmapped.distinct(),
            confident = tallies.any { it.second >= THRESHOLD },
        )
    }
}
