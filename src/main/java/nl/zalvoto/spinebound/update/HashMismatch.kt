package nl.zalvoto.spinebound.update

import java.io.IOException

/**
 * IOException for a checksum mismatch, with a fixed message saying the download was discarded.
 */
class HashMismatch : IOException("The downloaded update is damaged (checksum mismatch), so it was thrown away.")
