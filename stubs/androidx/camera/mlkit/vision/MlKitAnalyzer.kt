// Stand-in for CameraX's MlKitAnalyzer (androidx.camera:camera-mlkit-vision), which no registry serves here.
// Only the members that the scan screens call: each camera frame goes to every detector, and once all of them
// have answered, their results are handed on together on the given executor.
package androidx.camera.mlkit.vision

import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.util.Consumer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.interfaces.Detector
import java.util.concurrent.Executor

class MlKitAnalyzer(
    private val detectors: List<Detector<*>>,
    private val targetCoordinateSystem: Int,
    private val executor: Executor,
    private val consumer: Consumer<Result>,
) : ImageAnalysis.Analyzer {

    override fun getTargetCoordinateSystem(): Int = targetCoordinateSystem

    override fun analyze(image: ImageProxy) {
        val frame = image.image
        if (frame == null) {
            image.close()
            return
        }
        val tasks: List<Task<*>> = detectors.map { it.process(frame, image.imageInfo.rotationDegrees, Matrix()) }
        Tasks.whenAllComplete(tasks).addOnCompleteListener(executor) {
            val values = detectors.indices.associate { i ->
                detectors[i] to tasks[i].takeIf { it.isSuccessful }?.result
            }
            image.close()
            consumer.accept(Result(values))
        }
    }

    /** The detectors' answers for one frame. */
    class Result(private val values: Map<Detector<*>, Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(detector: Detector<T>): T? = values[detector] as T?
    }
}
