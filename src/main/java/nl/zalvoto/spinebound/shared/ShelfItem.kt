package nl.zalvoto.spinebound.shared

/** One copy plus its work and whoever owns it. */
data class ShelfItem(
    val copy: Copy,
    val work: Work,
    val owners: List<Member>,
    val series: List<SeriesPlace> = emptyList(),
    val loans: List<Loan> = emptyList(),
    val genres: List<WorkGenre> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val collections: List<CollectionItem> = emptyList(),
)
