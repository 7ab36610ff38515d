package nl.zalvoto.spinebound

/** Outcome of a bulk-scan card. */
enum class ScanStatus(val label: String) {
  /**
   * Each label is the human-readable text for that outcome.
   */
  Added("Added to shelf"),
  Wished("Wishlist"),
  Placeholder("Added as placeholder"),
  Already("Already in library"),
}
