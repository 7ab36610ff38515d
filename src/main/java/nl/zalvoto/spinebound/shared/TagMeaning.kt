package nl.zalvoto.spinebound.shared

/** How the app reads a tag. */
enum class TagMeaning { OWNER, READING_STATUS, PLAIN_TAG, IGNORE }
