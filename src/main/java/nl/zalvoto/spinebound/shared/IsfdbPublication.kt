package nl.zalvoto.spinebound.shared

/** An ISFDB publication record and its title. */
data class IsfdbPublication(
    val record: String,
    val title: String,
)
