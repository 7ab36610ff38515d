package nl.zalvoto.spinebound

import java.io.IOException

/**
 * The message reads like "HTTP 426 update_required". As an IOException, any IOException handler
 * catches it.
 */
class SyncHttpException(val status: Int, val code: String) : IOException("HTTP $status $code") {
    /** True when the server demands a newer client build (HTTP 426 or `update_required`). */
    val updateRequired: Boolean get() = status == 426 || code == "update_required"
}
