/*
 * Click action that passes the captured author hit's name to onOpenAuthor.
 */
package nl.zalvoto.spinebound

internal class OpenAuthorAction(
    private val onOpenAuthor: (String) -> Unit,
    private val hit: AuthorHit
) : () -> Unit {
  override fun invoke() {
    onOpenAuthor(hit.name)
  }
}
