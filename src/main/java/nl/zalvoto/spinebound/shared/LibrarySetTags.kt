package nl.zalvoto.spinebound.shared

/**
 * Set a work's tags wholesale to [names] (normalised via [tagName], deduped by
 * [tagKey], ordered as first occurrence). Tags on the work that are not in
 * [names] are removed, missing ones are linked with [LabelSource.USER], and the
 * work is marked as tagged by the user. Tags that no work references anymore
 * are then cleared via [LibraryDao.deleteUnusedTags]. Nothing is written when
 * the work already has exactly the wanted tags.
 */
internal suspend fun Library.setTagsFor(names: List<String>, workId: String) {
    val wanted = names
        .mapNotNull { tagName(it) }
        .distinctBy { tagKey(it) }
        .map { tagFor(it) }

    val wantedIds = wanted.map { it.id }.toSet()
    val current = dao.workTagsOf(workId)
    // Compared as sets, so a reordering alone writes nothing; an empty wanted list with no current
    // tags also returns here.
    if (current.map { it.tagId }.toSet() == wantedIds) return

    // Remove anything that isn't in the wanted set.
    current.filter { it.tagId !in wantedIds }.forEach { dao.deleteWorkTag(workId, it.tagId) }

    val alreadyLinked = current.map { it.tagId }.toSet()
    // Uses the snapshot taken before removal; removed ids are never wanted, so only new links are
    // inserted.
    val toInsert = wanted.filter { it.id !in alreadyLinked }.map { WorkTag(workId, it.id, LabelSource.USER) }
    dao.insertWorkTags(toInsert)
    // Set even when every tag was removed.
    dao.setTagsByUser(workId, true)
    // Garbage-collect any tag that no work references anymore.
    dao.deleteUnusedTags()
}
