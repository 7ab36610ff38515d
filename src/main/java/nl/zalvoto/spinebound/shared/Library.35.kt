package nl.zalvoto.spinebound.shared

private const val NOTE_BREAK = "\n\n"

/**
 * Buckets every copy by the set of ids of the people who own it, sorted from the
 * biggest combination down.
 */
fun ownershipCombinations(items: List<ShelfItem>): List<OwnershipCount> =
    items.groupingBy { item -> item.owners.map { it.id }.toSet() }
        .eachCount()
        .map { (owners, copies) -> OwnershipCount(owners, copies) }
        .sortedByDescending { it.copies }

/** Copies owned by each person; a shared copy counts once for each of its owners. */
fun ownershipPerPerson(items: List<ShelfItem>): Map<String, Int> =
    items.flatMap { item -> item.owners.map { it.id } }
        .groupingBy { it }
        .eachCount()

/** Which bucket a copy lands in when counting what is at home. */
val BookFormat.homeMedium: Medium
    get() = when (this) {
        BookFormat.EBOOK -> Medium.EBOOK
        BookFormat.AUDIOBOOK -> Medium.AUDIOBOOK
        else -> Medium.PHYSICAL
    }

/**
 * Counts how much lives at home: the copies whose medium is in [counted].
 *
 * With [titleOnce], each work counts as often as the medium it has the most copies in.
 * The per-medium breakdown always covers every item, whatever [counted] holds.
 */
fun homeCount(
    items: List<ShelfItem>,
    counted: Set<Medium>,
    titleOnce: Boolean,
): HomeCount {
    // Filtering first keeps uncounted media out of the per-work maximum below.
    val atHome = items.filter { it.copy.format.homeMedium in counted }
    val total = if (titleOnce) {
        // A work counts as often as its most-held counted medium: 2 physical and 1 ebook copies
        // count 2. Works with no counted copy add nothing.
        atHome.groupBy { it.work.id }.values.sumOf { copies ->
            copies.groupingBy { it.copy.format.homeMedium }.eachCount().values.max()
        }
    } else {
        atHome.size
    }
    // copies counts from items, not atHome, so media outside counted still show their totals.
    return HomeCount(
        total = total,
        copies = Medium.entries.associateWith { medium -> items.count { it.copy.format.homeMedium == medium } },
    )
}
