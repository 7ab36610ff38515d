package nl.zalvoto.spinebound.shared

/** Per-copy possession. */
enum class CopyStatus { OWNED, LENT, REMOVED, BORROWED }
