package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library {

    @kotlin.jvm.JvmField
    val dao: LibraryDao

    suspend fun archive(
        copyId: kotlin.String,
        reason: RemovalReason,
        note: kotlin.String?,
    ) {
        writeTransaction {
            // A copy that no longer exists is skipped without error; only an existing copy in
            // another status fails the check below.
            val copy = dao.copy(copyId) ?: return@writeTransaction
            require(copy.status == CopyStatus.OWNED || copy.status == CopyStatus.LENT) {
                "A ${copy.status} copy can't be archived"
            }
            // A blank note is stored as no note at all.
            dao.archive(copyId, reason, note?.trim()?.takeIf { it.isNotEmpty() }, nowMillis())
            // Logged in the same transaction as the archive write.
            log(ActivityKind.ARCHIVED, copy.workId, reason.name)
        }
    }

    suspend fun archiveAll(
        copyIds: kotlin.collections.Collection<kotlin.String>,
        reason: RemovalReason,
        note: kotlin.String?,
    ): kotlin.Int {
        var archivedCount = 0
        for (id in copyIds) {
            // The status is read in its own transaction so other states are skipped rather than
            // failing archive's check; archive reads it again.
            val status = writeTransaction { dao.copy(id)?.status }
            // Only copies that can be archived are counted; the rest are skipped.
            if (status == CopyStatus.OWNED || status == CopyStatus.LENT) {
                archive(id, reason, note)
                archivedCount++
            }
        }
        return archivedCount
    }

    suspend fun deleteForeverAll(
        copyIds: kotlin.collections.Collection<kotlin.String>,
    ): kotlin.collections.List<kotlin.String> {
        // Ids whose deleteForever returns null are dropped, so the result can be shorter than
        // copyIds.
        return copyIds.mapNotNull { deleteForever(it) }
    }

    suspend fun restore(copyId: kotlin.String) {
        writeTransaction {
            // Back to lent if it's still out, otherwise plainly owned.
            val back =
                if (dao.openLoans(copyId) > 0)
                    CopyStatus.LENT
                else CopyStatus.OWNED
            dao.unarchive(copyId, back)
        }
    }

    val archived: Flow<kotlin.collections.List<ShelfItem>>

    suspend fun deleteImpact(copyId: String): DeleteImpact = writeTransaction { impact(copyId) }
}
