/*
 * A content-type function that gives null for any item it receives.
 */
package nl.zalvoto.spinebound

object NullItemContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
