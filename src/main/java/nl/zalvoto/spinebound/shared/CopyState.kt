package nl.zalvoto.spinebound.shared

/** Home-library state of a copy. */
enum class CopyState { ON_SHELF, LENT_OUT, BORROWED }
