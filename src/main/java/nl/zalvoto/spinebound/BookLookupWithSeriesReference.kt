/*
 * Adapts a BookLookup into a suspend function value that forwards each book to its withSeries.
 */
package nl.zalvoto.spinebound

import kotlin.jvm.internal.FunctionReferenceImpl
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookLookup

/**
 * The arity is 2 because the suspend call also takes a Continuation, as the JVM signature string
 * shows.
 */
internal class BookLookupWithSeriesReference(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    BookLookup::class.java,
    "withSeries",
    "withSeries(Lnl/zalvoto/spinebound/shared/BookData;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
  ),
  suspend (BookData) -> Any? {
  override suspend fun invoke(
    book: BookData,
  ): BookData = (receiver as BookLookup).withSeries(book)
}
