package nl.zalvoto.spinebound.shared

/**
 * True only if the matching DAO update reported at least one changed row.
 */
suspend fun Library.adoptCover(item: CoverToAdopt, hash: String) =
    when (item.owner) {
        CoverOwner.WORK -> dao.adoptWorkCover(item.id, item.url, hash)
        CoverOwner.COPY -> dao.adoptCopyCover(item.id, item.url, hash)
        CoverOwner.BOX_SET -> dao.adoptBoxSetCover(item.id, item.url, hash)
    } > 0
