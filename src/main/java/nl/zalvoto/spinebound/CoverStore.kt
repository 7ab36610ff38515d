package nl.zalvoto.spinebound

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.coverFileName
import nl.zalvoto.spinebound.shared.compressToBudget

/**
 * On-disk cover store: app-private JPEGs in `covers/`, named by a hash of their bytes and
 * referenced by that hash.
 */
class CoverStore(private val context: Context) {
    private val dir: File = File(context.filesDir, "covers").apply { mkdirs() }

    fun file(hash: String): File = File(dir, "$hash.jpg")

    fun save(hash: String, jpeg: ByteArray) {
        // Writing to a temporary file and renaming keeps file(hash) from holding a partly written
        // cover; if the rename fails, nothing is stored. A wipe (a join, a resync) removes the
        // directory, so it is made again first.
        dir.mkdirs()
        val tmp = File(dir, "$hash.tmp").also { it.writeBytes(jpeg) }
        if (!tmp.renameTo(file(hash))) tmp.delete()
    }

    fun delete(hash: String) {
        file(hash).delete()
    }

    /** Loads the photo, center-crops it to 2:3 and saves it with [save]; returns the hash. */
    suspend fun import(uri: Uri): String = save(croppedToCover(load(uri)))

    /** Decodes cover bytes downscaled towards [LONG_EDGE], crops and saves them; returns the hash. */
    suspend fun importBytes(bytes: ByteArray): String = withContext(Dispatchers.Default) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while halving still leaves at least LONG_EDGE, e.g. a 5000 px long
        // edge gives sample 4 and decodes at 1250 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LONG_EDGE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("Cannot read that cover")
        save(croppedToCover(decoded))
    }

    suspend fun load(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // Sample large photos down at decode time.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The resolver may return no stream.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LONG_EDGE) sample *= 2
        // Reopened because the bounds pass consumed the first stream.
        val decoded = resolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Cannot read that photo")
        // Decoding ignores the EXIF orientation, so apply it explicitly.
        val orientation = resolver.openInputStream(uri)
            ?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
        // A null orientation, when no stream opened, leaves the bitmap unrotated.
        rotated(decoded, orientation)
    }

    /** Scales and JPEG-encodes the cover via [compressToBudget], stores it under its content name; returns the hash. */
    suspend fun save(cover: Bitmap): String = withContext(Dispatchers.IO) {
        val jpeg = compressToBudget { maxHeight, quality ->
            val height = min(maxHeight, cover.height)
            // Width follows height at 2:3 in whole pixels, e.g. height 1200 gives 800; min keeps a
            // cover from being scaled up.
            val scaled = Bitmap.createScaledBitmap(cover, height * 2 / 3, height, true)
            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            stream.toByteArray()
        }
        val name = coverFileName(jpeg)
        val target = File(dir, name)
        // Identical bytes are already stored under the same name. A wipe may have removed the
        // directory, so it is made again first.
        dir.mkdirs()
        if (!target.exists()) target.writeBytes(jpeg)
        name.removeSuffix(".jpg")
    }

    /** Longest edge, in pixels, that decoding samples down towards. */
    private companion object {
        const val LONG_EDGE = 1200
    }

    /** Degrees by EXIF flag; orientations beyond plain rotation pass through unmirrored. */
    private fun rotated(bitmap: Bitmap, orientation: Int?): Bitmap {
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        // Filtering smooths the pixels when the rotation is applied.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Center-crops to a 2:3 aspect. */
    fun croppedToCover(bitmap: Bitmap): Bitmap {
        val (width, height) = bitmap.width to bitmap.height
        // Cross-multiplied to stay in integers; e.g. 1000x1200: 3000 > 2400, so the crop is
        // 800x1200 starting at x 100.
        val wideScene = width * 3 > height * 2
        // Wider than 2:3: keep the full height and trim the sides; otherwise keep the width and trim top and bottom.
        val cropWidth = if (wideScene) height * 2 / 3 else width
        val cropHeight = if (wideScene) height else width * 3 / 2
        return Bitmap.createBitmap(
            bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight,
        )
    }
}
