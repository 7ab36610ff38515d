package nl.zalvoto.spinebound.shared

/** Hardcover didn't grant access to the user's library. */
class HardcoverScopeMissing : Exception(
    "Hardcover didn't give Spinebound access to your library. Disconnect and connect Hardcover again to allow it.",
)
