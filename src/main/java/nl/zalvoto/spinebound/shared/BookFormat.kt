package nl.zalvoto.spinebound.shared

enum class BookFormat {
    PAPERBACK, HARDCOVER, EBOOK, AUDIOBOOK;

    /**
     * Drives medium: only EBOOK and AUDIOBOOK get a single-format set.
     */
    val isDigital: Boolean get() = this == EBOOK || this == AUDIOBOOK

    /** Digital editions stand alone; paperback and hardcover share one medium. */
    val medium: Set<BookFormat>
        get() = if (isDigital) setOf(this) else setOf(PAPERBACK, HARDCOVER)
}
