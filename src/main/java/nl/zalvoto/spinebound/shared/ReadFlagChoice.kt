package nl.zalvoto.spinebound.shared

/** The reader's answer to the read-flag question; `UNDECIDED` means not answered yet. */
enum class ReadFlagChoice { UNDECIDED, MEMBER, IGNORE }
