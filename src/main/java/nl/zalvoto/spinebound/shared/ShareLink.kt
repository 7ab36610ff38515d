package nl.zalvoto.spinebound.shared

/**
 * Parsing of a shared URL or text into something the metadata lookup can use.
 */
object ShareLink {

    private val urlPattern = Regex("""https?://[^\s<>"']+""")
    private val isbnPattern = Regex("")
    private val amazonAsin = Regex("")

    /** Patterns whose first group is an EAN on a bol page, tried in order. */
    private val eanInPage = listOf(
        Regex(""),
        Regex(""),
        Regex("", RegexOption.IGNORE_CASE),
    )

    private val shortHosts = setOf("", "", "")

    /** Query keys that only ever track. */
    private val trackingParams = Regex(
        """^(utm_.*|ref|ref_|referrer|fbclid|gclid|tag|social_share|igshid|mc_[a-z]+)$""",
        RegexOption.IGNORE_CASE,
    )

    /** The first URL in the text, or null if there is none. */
    fun url(text: String): String? =
        urlPattern.find(text)?.value?.trimEnd(*charArrayOf())

    private fun host(url: String): String =
        url.substringAfter("://").substringBefore('/').lowercase()

    /** True if the URL's host is one of [shortHosts]. */
    fun isShort(url: String): Boolean = host(url) in shortHosts

    /** True for a bol link. */
    fun isBol(url: String): Boolean = host(url).let { it == "" || it.endsWith("") } &&
        url.contains("")

    /**
     * The first ISBN written in the shared text outside its URL.
     */
    fun isbnInText(text: String): Isbn? {
        val withoutUrl = url(text)?.let { text.replace(it, " ") } ?: text
        return isbnPattern.findAll(withoutUrl).mapNotNull { Isbn.parse(it.value) }.firstOrNull()
    }

    /** The ISBN in an Amazon ASIN, if it is one. */
    fun amazonIsbn(url: String): Isbn? {
        if ("amazon." !in host(url)) return null
        val asin = amazonAsin.find(url)?.groupValues?.get(1) ?: return null
        return Isbn.parse(asin)
    }

    /**
     * The ISBN a bol product page declares, read from the page HTML.
     */
    fun bolIsbn(html: String): Isbn? {
        return eanInPage.firstNotNullOfOrNull { re ->
            re.find(html)?.groupValues?.get(1)?.let(Isbn::parse)
        }
    }

    /** A URL reduced to the part that identifies a book. */
    fun clean(url: String): String {
        val base = url.substringBefore('#').substringBefore('?')
        val host = host(url)
        if ("amazon." in host) amazonAsin.find(url)?.let {
            return "https://$host" + "" + it.groupValues[1]
        }
        // Bol links lose their whole query.
        if (isBol(url)) return base
        val query = url.substringBefore('#').substringAfter('?', "")
            .split(*charArrayOf())
            .filter { it.isNotEmpty() && !trackingParams.matches(it.substringBefore('=')) }
        return if (query.isEmpty()) base else "$base?${query.joinToString("&")}"
    }

    /**
     * A guess at a title for searching: the shared text without its URL, or else a title taken
     * from the URL's path. Empty if neither contains a letter.
     */
    fun titleHint(text: String): String {
        val url = url(text)
        val textWithoutUrl = url?.let { text.replace(it, " ") } ?: text
        val clean = textWithoutUrl
            .replace(Regex(""), " ")
            .trim()
            .trim(*charArrayOf())
            .trim()
        if (clean.any { it.isLetter() }) return clean

        val path = url?.substringAfter("://")?.substringAfter('/')
            ?.substringBefore('?')?.substringBefore('#').orEmpty()
        val raw = when {
            "" in path -> path.substringBefore("").substringAfterLast('/')
            "" in path -> path.substringAfter("").substringBefore('/')
            else -> ""
        }.replace('-', ' ').replace('+', ' ').trim()
        return restoreApostrophes(raw).takeIf { it.any(Char::isLetter) } ?: ""
    }

    /**
     * Joins each word found in [contractions] back onto the word before it with an apostrophe,
     * undoing the split a URL slug makes.
     */
    private val contractions = setOf("", "", "", "", "ll", "", "")

    fun restoreApostrophes(words: String): String =
        words.split(*charArrayOf()).fold(emptyList<String>()) { acc, word ->
            val isContraction = word in contractions && acc.isNotEmpty()
            if (isContraction) acc.dropLast(1) + "${acc.last()}'$word" else acc + word
        }.joinToString(" ")
}
