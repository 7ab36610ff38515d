package nl.zalvoto.spinebound

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner

/** Unbinds the camera, stops analysis and closes the scanner when the screen leaves composition. */
class ScanScreenDisposable(
    private val controller: LifecycleCameraController,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        // The analyzer is cleared and the camera unbound before the scanner closes, so no later
        // frame reaches a closed scanner.
        controller.clearImageAnalysisAnalyzer()
        controller.unbind()
        scanner.close()
    }
}
