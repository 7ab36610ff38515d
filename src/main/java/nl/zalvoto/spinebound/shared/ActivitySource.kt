package nl.zalvoto.spinebound.shared

/** Who triggered it. */
enum class ActivitySource { APP, CLAUDE }
