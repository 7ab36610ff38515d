package nl.zalvoto.spinebound.shared

/** Wat er met één regel gebeurde. */
enum class GoodreadsOutcome { ADDED, ALREADY, KEPT }
