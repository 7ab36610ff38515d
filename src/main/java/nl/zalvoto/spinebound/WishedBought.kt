package nl.zalvoto.spinebound

/** Marks a wished book as bought and hands the result to [onBought]. */
suspend fun markWishedBought(
    app: SpineboundApp,
    wishId: String,
    onBought: (String?) -> Unit,
) {
    val copyId = app.library.markBought(wishId)
    // onBought takes String?, so it must cope with no copy id.
    onBought(copyId)
}
