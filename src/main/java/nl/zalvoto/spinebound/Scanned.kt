/*
 * Holds one scanned entry's id, title, author and a wished flag.
 */
package nl.zalvoto.spinebound

data class Scanned(
  val id: String,
  val title: String,
  val author: String,
  val wished: Boolean,
)
