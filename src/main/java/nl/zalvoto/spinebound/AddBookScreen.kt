package nl.zalvoto.spinebound

import androidx.compose.runtime.saveable.Saver
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.bookDataFromJson
import nl.zalvoto.spinebound.shared.toJson

/** Keeps the current [AddState] across state restoration as a list of strings. */
private val addStateSaver = Saver<AddState, List<String?>>(
    save = {
        when (it) {
            is AddState.Entry -> listOf("entry", it.message)
            is AddState.Looking -> listOf("entry", null)
            is AddState.Confirm -> listOf("confirm", it.book.toJson(), it.note)
            is AddState.Manual -> listOf("manual", it.book.toJson(), it.note)
            is AddState.Link -> listOf("confirm", it.online.toJson(), it.note)
            is AddState.Duplicate -> listOf("duplicate", it.copyId, it.isbn.isbn13)
            is AddState.WishedBefore -> listOf("wishedBefore", it.wishId)
            // Wished has no fields, so only the tag is stored, and restore reads nothing past
            // it[0]. Looking and Link have no tags of their own, so they come back as Entry with
            // no message and as Confirm with the online book.
            AddState.Wished -> listOf("wished")
        }
    },
    restore = {
        when (it[0]) {
            "confirm" -> AddState.Confirm(bookDataFromJson(it[1]!!), it[2])
            "manual" -> AddState.Manual(bookDataFromJson(it[1]!!), it[2])
            "duplicate" -> Isbn.parse(it[2]!!)?.let<Isbn, AddState> { isbn ->
                AddState.Duplicate(it[1]!!, isbn)
            } ?: AddState.Entry()
            "wishedBefore" -> AddState.WishedBefore(it[1]!!)
            "wished" -> AddState.Wished
            else -> AddState.Entry(it.getOrNull(1))
        }
    }
)
