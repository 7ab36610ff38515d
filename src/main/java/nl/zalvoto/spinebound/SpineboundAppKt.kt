@file:JvmName("SpineboundAppKt")

package nl.zalvoto.spinebound

import kotlin.text.Regex

/**
 * Log tag. The preference keys below name values already stored on devices, so renaming one
 * orphans them.
 */
private const val TAG = "Spinebound"

/** Preference key: the series question has been asked. */
private const val DONE_KEY = "askedSeries"

/** Preference key for the one-time placeholders pass. */
private const val PLACEHOLDERS_KEY = "placeholdersSb64"

/** Preference key for the one-time retry of empty fallbacks. */
private const val RETRY_EMPTY_KEY = "retryEmptySb52Fallbacks"

/** Cap for the Hardcover backfill. */
private const val BACKFILL_HARDCOVER_CAP = 50

/** Matches an API `key=` query parameter so it can be masked. */
private val apiKeyParam = Regex("key=[^&]+")
