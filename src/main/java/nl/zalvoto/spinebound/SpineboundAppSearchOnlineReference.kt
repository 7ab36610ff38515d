/*
 * Adapts a SpineboundApp into a suspend function value that forwards a query string to
 * searchOnline.
 */
package nl.zalvoto.spinebound

import kotlin.jvm.internal.FunctionReferenceImpl
import nl.zalvoto.spinebound.shared.SearchResult

/**
 * The arity is 2 because it counts the Continuation that the suspend call takes.
 */
internal class SpineboundAppSearchOnlineReference(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    SpineboundApp::class.java,
    "searchOnline",
    "searchOnline(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
  ),
  suspend (String) -> Any? {
  override suspend fun invoke(
    query: String,
  ): SearchResult = (receiver as SpineboundApp).searchOnline(query)
}
