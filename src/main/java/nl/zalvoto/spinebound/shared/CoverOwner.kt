package nl.zalvoto.spinebound.shared

/** What a cached cover attaches to: a work, a single copy, or a box set. */
enum class CoverOwner { WORK, COPY, BOX_SET }
