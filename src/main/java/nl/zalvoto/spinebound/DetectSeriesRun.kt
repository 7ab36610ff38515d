/*
 * Runs series detection with a running flag raised and posts a linked-of-examined summary.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.SeriesDetection

suspend fun detectSeries(app: SpineboundApp, running: MutableState<Boolean>, result: MutableState<String?>) {
    running.value = true
    try {
        val detection: SeriesDetection = app.detectSeries()
        result.value = "Linked ${detection.linked} of ${detection.examined} books without a series"
    } finally {
        // Finally clears the flag even when detection throws.
        running.value = false
    }
}
