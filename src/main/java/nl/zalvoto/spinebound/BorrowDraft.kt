package nl.zalvoto.spinebound

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Loan form inputs kept as Compose state, so edits trigger recomposition.
 */
class BorrowDraft {
    var person by mutableStateOf("")
    var choice by mutableStateOf(DueChoice.NONE)

    /** A loan can be saved once a borrower's name is filled in. */
    val ready: Boolean get() = !person.isBlank()
    fun dueOn(today: Long): Long? = choice.dueOn(today, today)
}
