/*
 * Enumerates four alternative views of the books: covers, list, series, collections.
 */
package nl.zalvoto.spinebound

enum class BooksView { COVERS, LIST, SERIES, COLLECTIONS }
