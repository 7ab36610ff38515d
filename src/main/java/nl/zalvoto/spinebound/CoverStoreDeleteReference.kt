/*
 * Adapts a CoverStore into a one-argument function value that deletes by key.
 */
package nl.zalvoto.spinebound

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CoverStoreDeleteReference(receiver: Any) :
  FunctionReferenceImpl(1, receiver, CoverStore::class.java, "delete", "delete(Ljava/lang/String;)V", 0),
  (String) -> Any? {
  /**
   * A receiver that is not a CoverStore fails this cast.
   */
  override fun invoke(
    key: String,
  ): Unit = (receiver as CoverStore).delete(key)
}
