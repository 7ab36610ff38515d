package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json

/**
 * Converts stored values to and from strings: lists are joined by a newline, the activity kind by its name, and rows and import
 * matches as JSON.
 */
class Converters {

    fun fromList(value: List<String>): String = value.joinToString(LIST_SEPARATOR)

    /**
     * Empty input gives an empty list, not split's single empty item; so a list of one empty
     * string also comes back empty.
     */
    fun toList(value: String): List<String> =
        if (value.isEmpty()) emptyList() else value.split(LIST_SEPARATOR)

    fun fromKind(value: ActivityKind): String = value.name

    // Unknown names fall back to EDITED.
    fun toKind(value: String): ActivityKind =
        ActivityKind.entries.firstOrNull { it.name == value } ?: ActivityKind.EDITED

    fun fromRow(value: BookshelfRow): String = json.encodeToString(BookshelfRow.serializer(), value)

    fun toRow(value: String): BookshelfRow = json.decodeFromString(BookshelfRow.serializer(), value)

    fun fromMatch(value: ImportMatch): String = json.encodeToString(ImportMatch.serializer(), value)

    fun toMatch(value: String): ImportMatch = json.decodeFromString(ImportMatch.serializer(), value)

    private companion object {
        const val LIST_SEPARATOR = "\n"

        // Keys the classes lack are skipped, so extra stored fields still decode.
        val json = Json { ignoreUnknownKeys = true }
    }
}
