package nl.zalvoto.spinebound

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Saves a cropped cover photo and reports the outcome to the picker. */
internal class CoverPhotoSave(
    private val app: SpineboundApp,
    private val cropped: Bitmap,
    private val onPicked: (String) -> Unit,
    private val error: MutableState<String?>,
) {
    suspend fun save() {
        // Any failure shows the message; a success first clears an earlier error, then hands the
        // result to the picker.
        runCatching { app.covers.save(cropped) }
            .onSuccess {
                error.value = null
                onPicked(it)
            }
            .onFailure { error.value = "Could not use that photo. Try another one." }
    }
}
