package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Backfill: each non-empty legacy Copy.notes becomes a NoteEntry authored by a
 * member (`COALESCE(first CopyOwner, first Member)`), timestamped with the copy's
 * addedAt, with HOUSEHOLD visibility. A copy with no member found produces no note.
 */
class NotesToLog : AutoMigrationSpec {
    override fun onPostMigrate(connection: SQLiteConnection) {
        // The copy's first owner takes precedence; any Member row is the fallback for a copy with
        // no owner. ORDER BY keeps the choice stable, and rows arrive by addedAt, then id.
        val backfilled = connection.prepare(
            """
            SELECT c.workId,
                   COALESCE((SELECT memberId FROM CopyOwner WHERE copyId = c.id ORDER BY memberId LIMIT 1),
                            (SELECT id FROM Member ORDER BY id LIMIT 1)),
                   c.notes, c.addedAt
            FROM Copy c
            WHERE TRIM(c.notes) != ''
            ORDER BY c.addedAt, c.id
            """.trimIndent()
        ).use { statement ->
            buildList {
                while (statement.step()) {
                    // Column 1 is null only when no Member exists and the copy has no owner, so
                    // such copies are skipped.
                    if (!statement.isNull(1)) {
                        add(
                            NoteEntry(
                                id = newId(statement.getLong(3)),
                                workId = statement.getText(0),
                                memberId = statement.getText(1),
                                text = statement.getText(2),
                                visibility = NoteVisibility.HOUSEHOLD,
                                createdAt = statement.getLong(3),
                            )
                        )
                    }
                }
            }
        }
        // Every row is read before this insert starts, so reads and writes never overlap on the
        // connection.
        connection.prepare(
            "INSERT INTO NoteEntry (id, workId, memberId, text, visibility, createdAt, updatedAt) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)"
        ).use { statement ->
            backfilled.forEach { note ->
                statement.bindText(1, note.id)
                statement.bindText(2, note.workId)
                statement.bindText(3, note.memberId)
                statement.bindText(4, note.text)
                statement.bindText(5, note.visibility.name)
                statement.bindLong(6, note.createdAt)
                statement.bindLong(7, note.updatedAt)
                statement.step()
                // Resetting lets one prepared statement serve every note, and all seven parameters
                // are rebound each time.
                statement.reset()
            }
        }
    }
}
