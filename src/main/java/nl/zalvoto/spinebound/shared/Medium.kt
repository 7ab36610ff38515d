package nl.zalvoto.spinebound.shared

/** Medium slaat het formaat op. */
enum class Medium { PHYSICAL, EBOOK, AUDIOBOOK }
