/*
 * Links a work to a collection at a position, as a plain value with structural equality.
 */
package nl.zalvoto.spinebound.shared

data class CollectionItem(val collectionId: String, val workId: String, val position: Int)
