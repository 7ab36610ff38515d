/*
 * Builds a label-refresh action; the cast runs only when invoked, so a non-BookLabels route fails
 * then.
 */
package nl.zalvoto.spinebound

internal fun refreshLabelsAction(
  app: SpineboundApp,
  route: Route,
): (suspend () -> Boolean) = { app.refreshLabels((route as Route.BookLabels).workId) }
