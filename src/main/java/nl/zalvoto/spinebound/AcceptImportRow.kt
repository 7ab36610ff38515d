package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.ImportRow
import nl.zalvoto.spinebound.shared.Importer

/**
 * Write a reviewed row to the library by its staged import key.
 */
internal suspend fun acceptImportRow(importer: Importer, row: ImportRow, data: BookData) {
    // Only the row's import key is read. Its other fields aren't used.
    importer.accept(row.importKey, data)
}
