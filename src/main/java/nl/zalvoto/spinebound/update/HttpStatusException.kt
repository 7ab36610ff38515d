package nl.zalvoto.spinebound.update

import java.io.IOException

/**
 * IOException that keeps the server's HTTP status code readable and also puts it in the message.
 */
class HttpStatusException(val code: Int) : IOException("Server answered $code")
