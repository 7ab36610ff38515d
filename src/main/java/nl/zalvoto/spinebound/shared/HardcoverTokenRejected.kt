package nl.zalvoto.spinebound.shared

/** The stored Hardcover token was rejected. */
class HardcoverTokenRejected :
    Exception("token rejected, check Settings → Connections")
