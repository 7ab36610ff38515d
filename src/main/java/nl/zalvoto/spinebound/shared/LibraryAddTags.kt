package nl.zalvoto.spinebound.shared

suspend fun Library.addTags(names: List<String>, workIds: Set<String>) {
    // Names that tagName rejects are dropped, and duplicates by tagKey collapse to one tag.
    val tags = names.mapNotNull(::tagName)
        .distinctBy(::tagKey)
        .map { tagFor(it) }
    // Every work gets every tag.
    dao.insertWorkTags(
        workIds.flatMap { workId ->
            tags.map { tag ->
                WorkTag(workId, tag.id, LabelSource.USER)
            }
        }
    )
}
