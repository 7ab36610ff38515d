package nl.zalvoto.spinebound

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Sincronización de carátulas con cuota servidor y retry acotado.
internal class CoverTransfer(
    private val list: suspend () -> Set<String>?,
    private val upload: suspend (String) -> Unit,
    private val download: suspend (String) -> Unit,
    private val warn: (String, Exception) -> Unit,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    // Resultado de una pasada: `full` = el servidor rechazó una subida por
    // cuota; `unsent` = subidas pendientes de esta pasada que no se confirmaron.
    data class Outcome(val full: Boolean, val unsent: Int)

    // Uploads run before downloads, so a transient upload failure returns early and skips
    // downloads for this pass.
    suspend fun run(referenced: Collection<String>, local: (String) -> Boolean): Outcome {
        // Sin inventario (no sé qué hay) no se sube nada: todo lo local cuenta
        // como no enviado. Con inventario se sube lo local que falta en remoto.
        val remote = list()
        val toUpload =
            if (remote == null) referenced.filter(local)
            else referenced.filter { it !in remote && local(it) }
        var quota = false
        var sent = 0
        if (remote != null) {
            for (hash in toUpload) {
                val e = each(hash, upload)
                if (e == null) {
                    sent++
                    continue
                }
                when {
                    isTransient(e) -> return Outcome(false, toUpload.size - sent) // red/servidor: reintenta luego
                    // Quota stops further uploads but downloads still run. Other final errors move
                    // on to the next hash and stay counted as unsent.
                    isQuota(e) -> {
                        quota = true
                        break
                    } // servidor lleno: más subidas no caben
                }
            }
        }
        /**
         * With no inventory, every missing referenced cover is tried. With one, only covers the
         * server lists are tried.
         */
        for (h in referenced.filter { !local(it) && (remote == null || it in remote) }) {
            val e = each(h, download)
            // Only a transient error stops downloads. Final ones were already reported through
            // warn.
            if (e != null && isTransient(e)) break
        }
        return Outcome(quota, toUpload.size - sent)
    }

    // Ejecuta `block` con retry acotado SOLO ante fallos transitorios. Con
    // éxito devuelve null; en fallo definitivo avisa (`warn`) y devuelve el error
    // para que el llamador decida: aborta la pasada (transitorio), deja de subir
    // (cuota) o sigue (el resto).
    private suspend fun each(hash: String, block: suspend (String) -> Unit): Exception? {
        // At most three attempts, retrying after 1 s and then 4 s.
        val waits = COVER_RETRY_WAITS_MS.iterator()
        while (true) {
            try {
                block(hash)
                return null
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not treated as a failed transfer.
                throw e
            } catch (e: Exception) {
                if (!isTransient(e) || !waits.hasNext()) {
                    warn(hash, e)
                    return e
                }
                wait(waits.next())
            }
        }
    }

    // Servidor lleno: reintentar no sirve, hay que dejar de insistir.
    private fun isQuota(e: Exception) =
        e is SyncHttpException && e.status == 413 && e.code == "quota"

    // Other HTTP statuses, such as 4xx other than 429, are final and not retried.
    private fun isTransient(e: Exception) =
        if (e is SyncHttpException) e.status >= 500 || e.status == 429
        else e is IOException
}

// Esperas entre reintentos ante fallos transitorios.
val COVER_RETRY_WAITS_MS = listOf(1_000L, 4_000L)
