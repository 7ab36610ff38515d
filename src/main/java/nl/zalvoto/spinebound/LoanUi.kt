/*
 * Renders the loan screens and widgets: lending or editing a loan, the due-date chips, the
 * open-loan card, a book's loan history and the Loans list with its Lent-out and Borrowed tabs.
 * All dates are carried as epoch millis at UTC midnight. The private day and millis helpers
 * convert between those millis and LocalDate, so date arithmetic and labels stay on whole UTC
 * days. Screens read library flows through collectAsState, keep form fields in saveable state, and
 * send writes to the library from a coroutine scope.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.ImportedLoan
import nl.zalvoto.spinebound.shared.Loan
import nl.zalvoto.spinebound.shared.LoanDirection
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.effectiveCover
import nl.zalvoto.spinebound.shared.loanHistory
import nl.zalvoto.spinebound.shared.openLoan

/**
 * LocalDate.now() reads the device's default zone, so this is the local calendar date stored as
 * that date's UTC midnight. For example, 5 March local time becomes 5 March 00:00Z, whatever the
 * offset.
 */
fun todayUtc(): Long =
    LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Truncates to the UTC calendar date, so any millis within a UTC day map to the same LocalDate;
 * millis below is its inverse for dates.
 */
private fun day(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
private fun millis(date: LocalDate) = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

fun formatDay(millis: Long): String = day(millis).format(englishDate("d MMM yyyy"))
private fun formatShort(millis: Long): String = day(millis).format(englishDate("d MMM"))

/**
 * Counts whole UTC days from today to the due date. Today 10 Mar and due 13 Mar gives 3, so "in 3
 * days"; due 7 Mar gives -3, so "3 days overdue". The verb depends only on whether the loan is
 * borrowed.
 */
fun dueLine(loan: Loan, today: Long): String {
    val dueOn = loan.dueOn ?: return "No return date"
    val days = ChronoUnit.DAYS.between(day(today), day(dueOn))
    val when_ = when {
        days > 1 -> "in $days days"
        days == 1L -> "tomorrow"
        days == 0L -> "today"
        days == -1L -> "1 day overdue"
        else -> "${-days} days overdue"
    }
    val verb = if (loan.direction == LoanDirection.BORROWED) "Give back by" else "Back by"
    return "$verb ${formatDay(dueOn)} · $when_"
}

/** The due date (or null) this choice gives for a loan starting on [lentOn]. */
internal fun DueChoice.dueOn(lentOn: Long, picked: Long): Long? = when (this) {
    // Keeps no due date, and ignores picked.
    DueChoice.NONE -> null
    // Both presets count from the lend date, not from today, so lent 1 Mar with TWO_WEEKS is due
    // 15 Mar.
    DueChoice.TWO_WEEKS -> millis(day(lentOn).plusWeeks(2))
    // LocalDate.plusMonths clamps to the month's end, so lent 31 Jan becomes due on the last day
    // of February.
    DueChoice.MONTH -> millis(day(lentOn).plusMonths(1))
    // Only PICK uses picked, passing it through unchanged.
    DueChoice.PICK -> picked
}

@Composable
fun LoanPill(text: String, overdue: Boolean = false) {
    // The overdue flag changes both background and text colour together, keeping the pair
    // readable.
    Surface(shape = RoundedCornerShape(Radius.chip),
        color = if (overdue) Night.error else Night.plum) {
        Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (overdue) Night.ink else Night.starlight,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium)
    }
}

/** A Material date picker dialog resolving to UTC-midnight epoch millis. */
@Composable
fun DayPickerDialog(date: Long?, onPick: (Long) -> Unit, onDismiss: () -> Unit) {
    // The state is created once for the first date passed in; a later change to date does not move
    // the selection.
    val state = rememberDatePickerState(initialSelectedDateMillis = date)
    // OK sends the selection to onPick only if a day is selected, then always closes. Cancel and
    // outside taps only close.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let(onPick)
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state = state) }
}

/** A labelled date field that opens the day picker. */
@Composable
private fun DateField(label: String, date: Long, onPick: (Long) -> Unit) {
    // The open flag uses remember, not rememberSaveable, so an open dialog is not restored after
    // the activity is recreated.
    var open by remember { mutableStateOf(false) }
    if (open) {
        DayPickerDialog(date = date, onPick = onPick, onDismiss = { open = false })
    }
    // The whole column is the tap target, with a 48dp minimum height, and it is announced as a
    // button.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
            role = Role.Button,
        ) { open = true },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Night.muted)
        Text(formatDay(date), style = MaterialTheme.typography.bodyLarge, color = Night.text)
    }
}

/** Due-date choice chips bound to [choice]; [picked] is the picked day. */
@Composable
private fun DueChips(choice: DueChoice, picked: Long, onChoice: (DueChoice) -> Unit, onPicked: (Long) -> Unit, allowPick: Boolean) {
    // The PICK chip never selects itself directly; it opens this dialog instead, and only a
    // confirmed day switches the choice to PICK.
    var open by remember { mutableStateOf(false) }
    if (open) {
        // Stores the day before switching the choice, so the PICK label and the derived due date
        // both use the new day. Cancel leaves the previous choice in place.
        DayPickerDialog(date = picked, onPick = {
            onPicked(it)
            onChoice(DueChoice.PICK)
        }, onDismiss = { open = false })
    }
    ChipFlowRow {
        // When allowPick is false the PICK chip is left out entirely, so picked is never shown or
        // used.
        DueChoice.entries.filter { allowPick || it != DueChoice.PICK }.forEach { c ->
            val label = if (c == DueChoice.PICK && choice == DueChoice.PICK) formatDay(picked) else c.label
            SpineChip(label, selected = choice == c, onClick = {
                if (c == DueChoice.PICK) open = true else onChoice(c)
            })
        }
    }
}

/** The lend / edit-loan screen (Lend flow). */
@Composable
fun LendScreen(app: SpineboundApp, copyId: String, onBack: () -> Unit) {
    val library = app.library
    // remember(copyId) keeps one flow per copy across recompositions. Until it emits, owned is
    // null and the screen draws nothing.
    val owned by remember(copyId) { library.item(copyId) }.collectAsState(initial = null)
    val recent by library.recentPeople.collectAsState(initial = emptyList())
    val book = owned ?: return
    // A null open loan means lending a new copy; otherwise the screen edits that loan and keeps
    // its direction.
    val loan = book.openLoan
    val borrowed = loan?.direction == LoanDirection.BORROWED
    val today = remember { todayUtc() }

    // The saveable initial values are read only on the first composition, from the loan as it was
    // then.
    var person by rememberSaveable { mutableStateOf(loan?.person ?: "") }
    var lentOn by rememberSaveable { mutableStateOf(loan?.lentOn ?: today) }
    // An existing due date is shown as a picked day rather than matched back to a preset.
    var choice by rememberSaveable {
        mutableStateOf(if (loan?.dueOn != null) DueChoice.PICK else DueChoice.NONE)
    }
    var pickedDue by rememberSaveable {
        // With no due date yet, the picker starts at today plus two weeks.
        mutableStateOf(loan?.dueOn ?: millis(day(today).plusWeeks(2)))
    }
    var note by rememberSaveable { mutableStateOf(loan?.note ?: "") }
    // Holds the message of the last failed save; editing the name clears it.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition, so changing the lend date moves a TWO_WEEKS or MONTH due
    // date with it.
    val due = choice.dueOn(lentOn, pickedDue)
    // The trimmed name is what gets saved and what enables the button; the text field keeps the
    // raw input.
    val who = person.trim()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.padding(top = 8.dp).offset(x = (-8.dp))) { BackButton(onBack) }
        Text(if (loan == null) "Lend a copy" else "Edit loan", style = MaterialTheme.typography.headlineMedium)

        Panel(padding = 12.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                val art = book.effectiveCover()
                Cover(art.url, book.work.title, book.work.authors.joinToString(), width = 44.dp, height = 66.dp, coverFileName = art.hash)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(book.work.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(book.work.authors.joinToString(), color = Night.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // "Borrowed from" appears only when editing an existing borrowed loan; a new loan is
        // always worded as lending.
        OutlinedTextField(
            value = person,
            onValueChange = { person = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (borrowed) "Borrowed from" else "Lent to") },
            supportingText = { Text("Required") },
            singleLine = true,
        )
        // Drops the recent name that already matches the field, ignoring case, so the chip row
        // never offers the current entry again.
        val suggestions = recent.filter { !it.equals(who, ignoreCase = true) }
        if (suggestions.isNotEmpty()) {
            ChipFlowRow {
                suggestions.forEach { n ->
                    SpineChip(n, selected = false, onClick = { person = n })
                }
            }
        }

        DateField(if (borrowed) "Borrowed on" else "Lent on", lentOn) { lentOn = it }

        Text("Back by", style = MaterialTheme.typography.labelMedium, color = Night.muted)
        DueChips(choice, pickedDue, onChoice = { choice = it }, onPicked = { pickedDue = it }, allowPick = true)

        OutlinedTextField(
            value = note, onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Note") },
            minLines = 2,
        )

        error?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodyMedium) }

        // Disabled while the trimmed name is empty, so lend and editLoan are never called with a
        // blank person.
        PillButton(if (loan == null) (if (who.isEmpty()) "Lend it out" else "Lend to $who") else "Save",
            modifier = Modifier.fillMaxWidth(), enabled = who.isNotEmpty()) {
            scope.launch {
                // runCatching turns a thrown write error into the on-screen message instead of
                // ending the coroutine. A blank note is saved as null.
                val result = runCatching { if (loan == null) {
                    library.lend(copyId, who, lentOn, due, note.ifBlank { null })
                } else {
                    library.editLoan(loan.id, who, lentOn, due, note.ifBlank { null })
                } }
                // The screen closes only after the write succeeds.
                result.onSuccess { onBack() }.onFailure { error = it.message }
            }
        }
    }
}

/** Who-from field and due chips bound to a [BorrowDraft]. */
@Composable
fun BorrowFields(draft: BorrowDraft, recent: List<String>) {
    // The draft holds the state; this composable only reads and writes its person and choice.
    val who = draft.person
    OutlinedTextField(
        value = who,
        onValueChange = { draft.person = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Borrowed from") },
        supportingText = { Text("Required") },
        singleLine = true,
    )
    // Compares against the trimmed name, so trailing spaces do not bring back the chip for the
    // name already typed.
    val suggestions = recent.filter { !it.equals(who.trim(), ignoreCase = true) }
    if (suggestions.isNotEmpty()) ChipFlowRow {
        suggestions.forEach { n ->
            SpineChip(n, selected = false, onClick = { draft.person = n })
        }
    }
    Text("Give back by", style = MaterialTheme.typography.labelMedium, color = Night.muted)
    // PICK is filtered out, so picked 0L is never displayed and the no-op onPicked is never
    // called.
    DueChips(draft.choice, picked = 0L, onChoice = { draft.choice = it }, onPicked = {}, allowPick = false)
}

/** The open-loan card for a lent-out (or borrowed) book. */
@Composable
fun LoanCard(loan: Loan, onReturn: () -> Unit, onEdit: () -> Unit) {
    // Today is read once per card, so the overdue state does not change while the card stays on
    // screen past midnight.
    val today = remember { todayUtc() }
    val borrowed = loan.direction == LoanDirection.BORROWED
    val overdue = loan.isOverdue(today)
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.card),
        color = Night.plum, border = BorderStroke(1.dp, if (overdue) Night.error else Night.outline)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Borrowed loans name the lender in the header; lent loans name the borrower in the
            // line below.
            Text(if (borrowed) "BORROWED FROM ${loan.person.uppercase()}" else "LENT OUT", color = Night.starlight,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp))
            val head = if (borrowed) "Since ${formatDay(loan.lentOn)}" else "With ${loan.person} since ${formatDay(loan.lentOn)}"
            Text(head, style = MaterialTheme.typography.titleMedium)
            Text(dueLine(loan, today), color = if (overdue) Night.error else Night.secondary,
                style = MaterialTheme.typography.bodyMedium)
            // The note line is shown only when a note exists.
            loan.note?.let { Text(it, color = Night.muted, style = MaterialTheme.typography.bodyMedium) }
            // Return gets the weighted main button, and Edit is a plain text button beside it.
            ActionRow {
                PillButton(if (borrowed) "Give back" else "Mark returned",
                    modifier = Modifier.weight(1f),
                    onClick = onReturn)
                TextButton(onClick = onEdit) {
                    Text("Edit")
                }
            }
        }
    }
}

/** The "Loan history" trail of a book. */
@Composable
fun LoanHistory(book: ShelfItem) {
    // The first entry is treated as the most recent one and summarised in the header row; the rest
    // are listed below it.
    val history = book.loanHistory
    // Books with no past loans show nothing at all.
    if (history.isEmpty()) return
    val last = history.first()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Loan history", color = Night.muted, style = MaterialTheme.typography.bodyMedium)
            // The count includes the summarised entry; the return date is formatted only when
            // present.
            Text("${history.size}× · last ${last.person}, back ${last.returnedOn?.let { formatShort(it) }}",
                style = MaterialTheme.typography.bodyMedium)
        }
        // drop(1) leaves out the entry already shown in the header.
        history.drop(1).forEach { l ->
            Text("${l.person} · ${formatShort(l.lentOn)} – ${l.returnedOn?.let { formatShort(it) }}",
                color = Night.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Lent-out / Borrowed loans list. */
@Composable
fun LoansScreen(app: SpineboundApp, onBack: () -> Unit, onOpenBook: (String) -> Unit, onAddBorrowed: () -> Unit) {
    val library = app.library
    // Every copy is loaded once; both tabs and the returned list are derived from this list in
    // memory.
    val all by library.allCopies.collectAsState(initial = emptyList())
    var borrowedTab by rememberSaveable { mutableStateOf(false) }
    var showReturned by rememberSaveable { mutableStateOf(false) }
    var pending by remember { mutableStateOf(emptyList<ImportedLoan>()) }
    val scope = rememberCoroutineScope()
    val today = remember { todayUtc() }

    // Keyed on the copies list, so pending imports are fetched again whenever any copy changes.
    LaunchedEffect(all) { pending = library.pendingImportedLoans() }

    // Overdue loans first, then by due date (no date last).
    fun open(direction: LoanDirection) =
        all.filter { it.openLoan?.direction == direction }
            .sortedWith(
                compareByDescending<ShelfItem> { it.openLoan!!.isOverdue(today) }
                    .thenBy { it.openLoan!!.dueOn ?: Long.MAX_VALUE }
            )

    // open filters by open-loan direction, so the !! calls inside it never see a null loan.
    // compareByDescending puts overdue (true) before on-time loans. Among those, earlier due dates
    // come first, and a missing date counts as Long.MAX_VALUE so it sorts last. For example,
    // overdue 2 Mar, due 9 Mar and no date appear in that order.
    val lentOut = open(LoanDirection.LENT_OUT)
    val borrowed = open(LoanDirection.BORROWED)
    // Collects past lent-out loans from every copy, paired with their book; past borrowed loans
    // are not included. They are ordered by loan id, highest first.
    val returned = all.flatMap { a -> a.loanHistory.filter { it.direction == LoanDirection.LENT_OUT }.map { a to it } }
        .sortedByDescending { (_, l) -> l.id }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.padding(top = 8.dp).offset(x = (-8.dp))) { BackButton(onBack) }
        Text("Loans", style = MaterialTheme.typography.headlineLarge)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both counts are always shown, whichever tab is selected.
            SpineChip("Lent out · ${lentOut.size}", selected = !borrowedTab, onClick = { borrowedTab = false })
            SpineChip("Borrowed · ${borrowed.size}", selected = borrowedTab, onClick = { borrowedTab = true })
        }

        // Imported loans waiting to be applied, only on the Lent-out tab.
        if (!borrowedTab && pending.isNotEmpty()) {
            Panel(padding = 8.dp) {
                Text("From your Bookshelf import", style = MaterialTheme.typography.titleMedium)
                Text(
                    "${pending.size} ${if (pending.size == 1) "loan was" else "loans were"} " +
                        "kept aside: " +
                        pending.joinToString { "${it.person} (${it.title})" },
                    color = Night.secondary, style = MaterialTheme.typography.bodyMedium,
                )
                // Applies every pending loan, then fetches the list again so the panel hides once
                // nothing is left.
                PillButton("Apply all ${pending.size}", modifier = Modifier.fillMaxWidth()) {
                    scope.launch {
                        library.applyImportedLoans()
                        pending = library.pendingImportedLoans()
                    }
                }
            }
        }

        // Each tab shows only loans in its own direction.
        val rows = if (borrowedTab) borrowed else lentOut
        if (rows.isEmpty()) {
            Text(if (borrowedTab) "Nothing borrowed right now."
            else "Nothing lent out. Open a book and choose Lend to someone.", color = Night.muted)
        }
        rows.forEach { book -> LoanRow(book, today, onOpenBook) }

        if (borrowedTab) {
            PillOutlinedButton("Add a borrowed book", modifier = Modifier.fillMaxWidth(),
                onClick = onAddBorrowed)
            Text("Borrowed books don't count in your shelf total, stats or series gaps.",
                color = Night.muted, style = MaterialTheme.typography.bodySmall)
        } else if (returned.isNotEmpty()) {
            TextButton(onClick = { showReturned = !showReturned }) {
                Text("Returned loans · ${returned.size} ${if (showReturned) "▴" else "›"}", color = Night.candle)
            }
            // Each returned entry opens its book; the 44dp minimum height keeps the tap target
            // usable.
            if (showReturned) returned.forEach { (book, l) ->
                Column(
                    Modifier.clickable(
                        role = Role.Button,
                    ) { onOpenBook(book.copy.id) }.heightIn(min = 44.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(book.work.title, style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${l.person} · ${formatShort(l.lentOn)} – ${l.returnedOn?.let { formatShort(it) }}",
                        color = Night.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun LoanRow(book: ShelfItem, today: Long, onOpen: (String) -> Unit) {
    // A copy with no open loan draws no row.
    val loan = book.openLoan ?: return
    val overdue = loan.isOverdue(today)
    val borrowed = loan.direction == LoanDirection.BORROWED
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button) { onOpen(book.copy.id) },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val art = book.effectiveCover()
        Cover(art.url, book.work.title, book.work.authors.joinToString(), width = 48.dp, height = 72.dp, coverFileName = art.hash)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(book.work.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text((if (borrowed) "From " else "With ") + "${loan.person} · since ${formatShort(loan.lentOn)}",
                color = Night.secondary, style = MaterialTheme.typography.bodySmall)
            Text(dueLine(loan, today), color = if (overdue) Night.error else Night.muted,
                style = MaterialTheme.typography.bodySmall)
        }
        // Owner dots only for borrowed books.
        if (borrowed) OwnerDots(book.owners, dotSize = 10.dp)
        // Overdue takes priority over direction in the pill text and colour.
        LoanPill(if (overdue) "Overdue" else if (borrowed) "Borrowed" else "Lent", overdue = overdue)
    }
}
