package nl.zalvoto.spinebound.shared

/** The most genres one book can carry. */
const val MAX_GENRES = 3

/** Words dropped from the end of a publisher name when building its key. */
private val publisherSuffixes = setOf(
    "ltd", "limited", "editions", "edition", "publishing", "publishers",
    "books", "classics", "press", "inc", "co", "plc",
)

/** A collection that stands for a publisher. */
val BookCollection.isPublisherLine: Boolean get() = publisher != null

/**
 * Matches publishers across the ways a book can credit them — "Vintage" on one
 * book and "Vintage Classics" on another give the same key.
 */
fun publisherKey(publisher: String?): String? {
    // Turning "&" into " and " lets "Faber & Faber" and "Faber and Faber" match. Any run of
    // characters that are not letters or digits splits words.
    val words = (publisher ?: "")
        .lowercase()
        .replace("&", " and ")
        .split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.isNotEmpty() }

    // Only trailing suffixes go, so "Vintage Classics Ltd" becomes "vintage", but "Press Books"
    // keeps both words rather than becoming empty. Blank input gives null.
    val trimmed = words.dropLastWhile { it in publisherSuffixes }
    return (if (trimmed.isEmpty()) words else trimmed).takeIf { it.isNotEmpty() }?.joinToString(" ")
}

/**
 * The name for a found publisher. A known name with the same key wins; a
 * publisher not yet known keeps the trimmed name it was found with. Null when
 * nothing was found.
 */
fun canonicalPublisher(found: String?, known: List<String>): String? {
    val trimmed = found?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    val key = publisherKey(trimmed)
    return known.firstOrNull { publisherKey(it) == key } ?: trimmed
}

/**
 * The publisher lines worth suggesting for the given publishers: only those
 * whose key matches every publisher's key. Nothing is suggested when there are
 * no publishers or one of them has no key.
 */
fun suggestedCollections(
    collections: List<BookCollection>,
    publishers: List<String>,
): List<BookCollection> {
    val keys = publishers.map(::publisherKey)
    // A null key would equal the null key of a collection whose publisher has no letters or
    // digits, so it suggests nothing.
    if (keys.isEmpty() || keys.any { it == null }) return emptyList()
    return collections.filter { it.isPublisherLine && keys.all { k -> k == publisherKey(it.publisher) } }
}

/**
 * The books in a collection, one per work and only those with a copy state. A
 * curated line keeps its position order; a publisher line, which has no order
 * of its own, is sorted A–Z by title.
 */
fun List<BrowseItem>.inCollection(collection: BookCollection): List<BrowseItem> {
    // The copy-state filter runs before distinctBy, so a work is kept if any of its copies has a
    // state.
    val members = filter { it.item.copy.state() != null }.distinctBy { it.item.work.id }.mapNotNull { item ->
        item.item.collections
            .find { it.collectionId == collection.id }
            ?.let { item to it.position }
    }
    return if (collection.isPublisherLine) {
        members.map { it.first }.sortedBy { it.item.work.title.lowercase() }
    } else {
        members.sortedBy { it.second }.map { it.first }
    }
}

/** Collapses whitespace so a name has one shape in the list and in the field. */
fun tagName(input: String): String? =
    input.trim().split(Regex("\\s+")).joinToString(" ").takeIf { it.isNotEmpty() }

/** A case-insensitive key for a tag name. */
fun tagKey(name: String): String = tagName(name).orEmpty().lowercase()
