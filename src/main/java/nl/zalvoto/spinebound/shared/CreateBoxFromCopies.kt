package nl.zalvoto.spinebound.shared

/** Creates a box and files the given copies in it. */
internal suspend fun Library.createBoxFromCopies(
    copyIds: Set<String>,
    title: String,
    isbn: String?,
    coverUrl: String?,
    coverHash: String?,
): BoxSet {
    // Every id is checked before the insert, so an unknown copy leaves no box behind. An empty set
    // creates an empty box.
    for (copyId in copyIds) {
        requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
    }
    val box = BoxSet(
        name = title.trim(),
        isbn13 = isbn,
        coverUrl = coverUrl,
        coverHash = coverHash,
    )
    dao.insert(box)
    for (copyId in copyIds) dao.setBox(copyId, box.id)
    return box
}
