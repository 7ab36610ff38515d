package nl.zalvoto.spinebound.shared

/** Whether a book has been read. */
enum class ReadState { READ, UNREAD }
