package nl.zalvoto.spinebound

/**
 * Pairs a message with its detail; visible only within this file.
 */
private class FindFailure(val message: String, val detail: String)
